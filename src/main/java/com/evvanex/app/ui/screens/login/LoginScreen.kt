/*
 * Renders a two-step phone login, first a phone-number step and then an OTP step, over a darkened
 * background image. The composable gets a LoginViewModel through a factory that wraps the given
 * AuthRepository and collects its uiState. It sends phone edits, OTP edits, resend and submit back
 * to the view model. ui.isOtpStep chooses the title, subtitle, input and button label.
 * onLoginSuccess is only handed to vm.submit, so the view model decides when it is called.
 */
package com.evvanex.app.ui.screens.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvanex.app.R
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.ui.components.buttons.PrimaryButton
import com.evvanex.app.ui.components.inputs.OtpInputRow
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.ui.viewmodel.LoginViewModel
import com.evvanex.app.ui.viewmodel.LoginViewModelFactory
import com.evvanex.app.util.Localization
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(
    authRepository: AuthRepository,
    isDark: Boolean,
    onLoginSuccess: () -> Unit,
) {
    // viewModel() returns the instance already held by the nearest ViewModelStoreOwner, so the
    // factory is used only when none exists yet and the login state outlives recomposition.
    val vm: LoginViewModel = viewModel(
        factory = LoginViewModelFactory(authRepository)
    )
    // collectAsState recomposes this screen on every uiState emission, and every branch below
    // reads from this one snapshot.
    val ui by vm.uiState.collectAsState()
    // The Column's verticalScroll and the LaunchedEffect below share this state, which is how the
    // effect can move the visible content.
    val scrollState = rememberScrollState()

    // Scroll to the bottom after a short delay whenever the OTP step toggles
    LaunchedEffect(ui.isOtpStep) {
        // The effect also runs once on first composition, and a new isOtpStep value cancels a run
        // still waiting in this delay.
        delay(200)
        // maxValue is read only after the delay, so it measures the content of the step that was
        // just shown.
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Crop scales the image to cover the whole screen while keeping its aspect ratio, clipping
        // whatever overflows.
        Image(
            painter = painterResource(R.drawable.background1),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // This scrim is drawn above the image and below the content, darkest at the bottom (0.70)
        // and lightest in the middle, so the white text on top keeps contrast.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.55f),
                            AppColors.primaryDark.copy(alpha = 0.35f),
                            Color.Black.copy(alpha = 0.70f),
                        )
                    )
                )
        )

        // imePadding and navigationBarsPadding come before verticalScroll, so the scroll viewport
        // shrinks above the keyboard and bars, and the scroll-to-bottom can bring the card into
        // view. The final padding sits inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(40.dp))

            Surface(
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 8.dp,
                border = BorderStroke(3.dp, Color.White.copy(alpha = 0.55f)),
            ) {
                Icon(Icons.Filled.Map, null,
                    tint = AppColors.primary,
                    modifier = Modifier.padding(AppSpacing.xl).size(AppSpacing.largeIcon))
            }

            Spacer(modifier = Modifier.height(18.dp))

            Text(
                text = "Evvanex".uppercase(),
                color = Color.White,
                fontSize = 42.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center,
            )

            Text(
                text = Localization.t("login_welcome"),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp),
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(28.dp))

            // The form card is near-opaque white, so the input colours below are set for a light
            // surface whatever the background shows.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = Color.White.copy(alpha = 0.97f),
                shadowElevation = 10.dp,
                border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.18f)),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 26.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Both texts switch on isOtpStep, so the header always matches the input shown
                    // beneath it.
                    Text(
                        text = if (ui.isOtpStep) Localization.t("otp_title") else Localization.t("login_title"),
                        color = AppColors.primaryDark,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // ui.phone holds the number without the country code, and +91 is added only
                    // for display. For example, phone "9876543210" shows as the OTP subtitle
                    // followed by " +919876543210".
                    Text(
                        text = if (ui.isOtpStep)
                            "${Localization.t("otp_subtitle")} +91${ui.phone}"
                        else Localization.t("login_subtitle"),
                        color = Color(0xFF6B5344),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )

                    Spacer(modifier = Modifier.height(22.dp))

                    // Only one input exists at a time, so leaving the phone step removes the phone
                    // field from composition.
                    if (!ui.isOtpStep) {
                        // Each keystroke goes to onPhoneChange as raw text, and any filtering or
                        // length limit is the view model's job. The +91 prefix is visual only and
                        // is not part of value.
                        OutlinedTextField(
                            value = ui.phone,
                            onValueChange = vm::onPhoneChange,
                            label = { Text(Localization.t("phone_label")) },
                            prefix = { Text("+91", color = Color(0xFF475569)) },
                            modifier = Modifier.fillMaxWidth(),
                            isError = ui.error != null,
                            supportingText = ui.error?.let { { Text(it, color = AppColors.rejected) } },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Phone
                            ),
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = AppColors.sand.copy(alpha = 0.45f),
                                unfocusedContainerColor = AppColors.sand.copy(alpha = 0.30f),
                                cursorColor = AppColors.primary,
                                focusedBorderColor = AppColors.primary,
                                unfocusedBorderColor = AppColors.primary.copy(alpha = 0.28f),
                                focusedLabelColor = AppColors.primary,
                            ),
                        )
                    } else {
                        // The OTP row has no error slot of its own, so ui.error is shown as a
                        // separate text below it.
                        OtpInputRow(otp = ui.otp, onOtpChanged = vm::onOtpChange)

                        ui.error?.let {
                            Text(it, color = AppColors.rejected,
                                modifier = Modifier.padding(top = AppSpacing.sm))
                        }

                        // Resend is delegated to the view model and is not disabled while
                        // ui.isLoading is true.
                        TextButton(onClick = vm::resendOtp) {
                            Text(Localization.t("resend_otp"), color = AppColors.primary)
                        }
                    }

                    Spacer(modifier = Modifier.height(22.dp))

                    // One button serves both steps, and submit receives onLoginSuccess so it can
                    // call it after a successful verification. loading mirrors ui.isLoading.
                    PrimaryButton(
                        text = if (ui.isOtpStep) "VERIFY & LOGIN" else "CONTINUE",
                        onClick = { vm.submit(onLoginSuccess) },
                        loading = ui.isLoading,
                    )
                }
            }

            // This bottom spacer stays inside the scrolled content, so after a scroll to maxValue
            // the button keeps some space below it.
            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}
