/*
 * Builds the Basic Authorization header and stores the JSON web token, both kept in the private
 * shared preferences file named by type. getHeaders reads a cached tag, creating it from the saved
 * username and password on first use. Once stored, the tag is reused even if username or password
 * change later, until the "authorizationTag" key is cleared. The token is saved and read
 * separately and plays no part in the header.
 */
package de.selveria.yfuapp.helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

// type is the name of the shared preferences file, e.g. hostAStudent
class NetworkHelper {

    private fun getAuthorizationTag(type: String, context: Context): String {
        val credentialsData = context.getSharedPreferences(type, Context.MODE_PRIVATE)
        var authorizationTag = credentialsData.getString("authorizationTag", "")

        // An empty or missing tag triggers generation. apply writes asynchronously, so the new tag
        // is returned without waiting for the disk write.
        if (authorizationTag.isNullOrEmpty()) {
            authorizationTag = generateAuthorizationTag(credentialsData)
            val editor = credentialsData.edit()
            editor.putString("authorizationTag", authorizationTag)
            editor.apply()
        }
        return authorizationTag
    }

    private fun generateAuthorizationTag(sharedPreferences: SharedPreferences): String {
        val username = sharedPreferences.getString("username","")
        val password = sharedPreferences.getString("password","")

        // For example, username "user" and password "pass" give "user:pass", which encodes to
        // "Basic dXNlcjpwYXNz".
        val credentials = "$username:$password"
        // NO_WRAP keeps the Base64 on one line with no trailing newline, which the header value
        // needs.
        return "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
    }

    fun getHeaders(type: String, context: Context): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = getAuthorizationTag(type, context)
        return headers
    }

    fun saveJsonWebToken(jsonWebToken: String, type: String, context: Context) {
        val sharedPreferenceEditor = context.getSharedPreferences(type, Context.MODE_PRIVATE).edit()
        sharedPreferenceEditor.putString("jsonWebToken", jsonWebToken).apply()
    }

    fun getJsonWebToken(type: String, context: Context): String? {
        val sharedPreferences = context.getSharedPreferences(type, Context.MODE_PRIVATE)
        // Returns "" when no token has been saved yet.
        return sharedPreferences.getString("jsonWebToken", "")
    }
}
