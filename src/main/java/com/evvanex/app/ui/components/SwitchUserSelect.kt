/*
 * Click handler that starts a switch to one user: it marks the selection busy, then runs
 * switchUserAction in the given scope, which clears the busy flag and either calls onSelected or
 * sets error.
 */
package com.evvanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.network.SwitchableUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SwitchUserSelect(
    private val user: SwitchableUser,
    private val scope: CoroutineScope,
    private val selecting: MutableState<Boolean>,
    private val authRepository: AuthRepository,
    private val onSelected: () -> Unit,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A user without an id is ignored: nothing is set and no request starts.
        val id = user.id?.toInt() ?: return

        selecting.value = true
        // The result is applied on the main thread, which the dialog and the drawer need.
        scope.launch(Dispatchers.Main) {
            switchUserAction(authRepository, id, selecting, onSelected, error)
        }
    }
}
