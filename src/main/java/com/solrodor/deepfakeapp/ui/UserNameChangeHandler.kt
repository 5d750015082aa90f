/*
 * Passes full-name edits of at most 60 characters upward on a copy of the captured user data and
 * ignores longer input.
 */
package com.solrodor.deepfakeapp.ui

internal class UserNameChangeHandler(
    private val onUserDataChange: (UserData) -> Unit,
    private val userData: UserData
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 60) onUserDataChange(userData.copy(fullName = value))
    }
}
