// Stands in for sceneview's ARScene (io.github.sceneview:arsceneview is not served here): a plain
// dark surface with no camera feed. It configures one stand-in Session, then passes the caller a
// Frame of the stand-in's fixed camera for the surface's size once, and again on every display frame
// (an infinite animation, which Compose tests stop unless they drive the clock by hand).
package io.github.sceneview.ar

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session

@Composable
fun ARScene(
    modifier: Modifier = Modifier,
    sessionConfiguration: (Session, Config) -> Unit,
    onSessionUpdated: (Session, Frame) -> Unit,
) {
    val session = remember { Session().also { sessionConfiguration(it, Config()) } }
    val onUpdate by rememberUpdatedState(onSessionUpdated)
    var size by remember { mutableStateOf(IntSize.Zero) }
    Box(modifier.background(Color.DarkGray).onSizeChanged { size = it })
    LaunchedEffect(size) {
        if (size.width == 0 || size.height == 0) return@LaunchedEffect
        val frame = Frame(size.width, size.height)
        onUpdate(session, frame)
        while (true) withInfiniteAnimationFrameNanos { onUpdate(session, frame) }
    }
}
