/*
 * Matches map entries whose key begins with the node id plus "::", so "a" matches "a::x" but not
 * "ab::x".
 */
package space.constellations.mesh

internal class MediaForNodeFilter(val nodeId: String) : (Map.Entry<String, List<ChatMessage>>) -> Boolean {
    override fun invoke(it: Map.Entry<String, List<ChatMessage>>): Boolean = it.key.startsWith("$nodeId::")
}
