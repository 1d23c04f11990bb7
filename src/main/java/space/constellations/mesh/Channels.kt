package space.constellations.mesh

/** A node's text channel id: `<nodeId>::text`. Everything of a node starts with `<nodeId>::`. */
fun textChannelOf(nodeId: String): String = "$nodeId::text"

/** A node's push-to-talk channel id. */
fun voiceChannelOf(nodeId: String): String = "$nodeId::voice"

/** The node a channel id belongs to. */
fun nodeOfChannel(channelId: String): String = channelId.substringBeforeLast("::")
