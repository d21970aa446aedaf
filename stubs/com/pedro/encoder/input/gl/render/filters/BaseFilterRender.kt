// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
// The GL renderer is not rebuilt: a filter draws nothing.
package com.pedro.encoder.input.gl.render.filters

abstract class BaseFilterRender {
  fun draw() = drawFilter()
  protected abstract fun drawFilter()
}
