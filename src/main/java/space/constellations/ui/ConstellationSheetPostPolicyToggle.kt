package space.constellations.ui

import space.constellations.mesh.Node
import space.constellations.mesh.PostPolicy

/** Flips the post policy between MODS and EVERYONE and invokes onSetPostPolicy. */
internal class ConstellationSheetPostPolicyToggle(
    /** Callback that applies the new post policy. */
    private val onSetPostPolicy: (PostPolicy) -> Unit,
    /** The node whose current post policy is toggled. */
    private val node: Node
) : () -> Unit {
    override fun invoke() {
        // MODS becomes EVERYONE; every other value becomes MODS. The policy is read from node on
        // each tap.
        onSetPostPolicy(if (node.postPolicy == PostPolicy.MODS) PostPolicy.EVERYONE else PostPolicy.MODS)
    }
}
