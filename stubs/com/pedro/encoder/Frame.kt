// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
package com.pedro.encoder

class Frame(val buffer: ByteArray, val offset: Int, val size: Int, val timeStamp: Long)
