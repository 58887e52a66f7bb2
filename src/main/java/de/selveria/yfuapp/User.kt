package de.selveria.yfuapp

import android.content.Context

import java.util.HashMap

// Utility class for saving, getting and handling user credentials
// on the user's mobile device

object User {

    // Credentials

    fun saveCredentials(parameters: Map<String, String>, type: String, context: Context) {
        val preference = context.getSharedPreferences(type, Context.MODE_PRIVATE)
        val editor = preference.edit()

        editor.putString("username", parameters["username"])
        editor.putString("password", parameters["password"])
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun getCredentials(type: String, context: Context): Map<String, String> {
        val preference = context.getSharedPreferences(type, Context.MODE_PRIVATE)
        val parameters = HashMap<String, String?>()

        parameters["username"] = preference.getString("username", "")
        parameters["password"] = preference.getString("password", "")

        return parameters as Map<String, String>
    }

    // Autologin

    fun setAutoLoginEnabled(value: Boolean, type: String, context: Context) {
        val preference = context.getSharedPreferences(type, Context.MODE_PRIVATE)
        preference.edit().putBoolean("autologin", value).apply()
    }

    fun autoLoginEnabled(type: String, context: Context): Boolean {
        val preference = context.getSharedPreferences(type, Context.MODE_PRIVATE)
        return preference.getBoolean("autologin", false)
    }

    // Device Token

    fun getDeviceToken(context: Context): String? {
        val preference = context.getSharedPreferences("devicetoken", Context.MODE_PRIVATE)
        return preference.getString("devicetoken", "")
    }

    fun setDeviceToken(value: String, context: Context) {
        val preference = context.getSharedPreferences("devicetoken", Context.MODE_PRIVATE)
        preference.edit().putString("devicetoken", value).apply()
    }

}
