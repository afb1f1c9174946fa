/*
 * Adapts onCreateSurvey into a no-argument function that goes through gatedCreate.
 */
package com.evvanex.app.ui.screens

internal class GatedCreateFunction(
  private val onCreateSurvey: () -> Unit
) : () -> Unit {
  override fun invoke(): Unit = gatedCreate(onCreateSurvey)
}
