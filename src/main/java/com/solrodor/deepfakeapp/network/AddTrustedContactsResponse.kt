/*
 * Reply to adding trusted contacts: how many were inserted and how many were duplicates, plus an
 * optional temporary password and contact list.
 */
package com.solrodor.deepfakeapp.network

data class AddTrustedContactsResponse(
    val status: String,
    val inserted_count: Int,
    val duplicates_count: Int,
    val temp_password: String? = null,
    val contacts: List<ProfileTrustedContactDto> = emptyList()
)
