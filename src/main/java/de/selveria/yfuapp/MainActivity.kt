package de.selveria.yfuapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.flurry.android.FlurryAgent

import de.selveria.yfuapp.helpers.JsonHelper
import de.selveria.yfuapp.helpers.NetworkHelper
import de.selveria.yfuapp.viewControllers.hostAStudent.DashboardWebView
import de.selveria.yfuapp.viewControllers.hostAStudent.HomeWebView
import de.selveria.yfuapp.viewControllers.studyAbroad.StudyAbroadLogin
import de.selveria.yfuapp.viewControllers.studyAbroad.StudyAbroadWebView

class MainActivity : AppCompatActivity() {
    private val CHANNEL_ID = "messageChannel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannel()
        initializeFlurryAgent()
        renderLayoutActivityMain()

        when {
            User.autoLoginEnabled("studyAbroad", this) && User.autoLoginEnabled("hostAStudent", this) -> renderLayoutActivityMain()
            User.autoLoginEnabled("studyAbroad", this) -> startStudyAbroadWebView()
            User.autoLoginEnabled("hostAStudent", this) -> startHostAStudentDashboardWebView()
        }
    }

    override fun onResume() {
        super.onResume()
        updateBadgeCounts()
    }

    // User Interface

    private fun renderLayoutActivityMain() {
        setContentView(R.layout.activity_main)
        buttonListenerStudyAbroad()
        buttonListenerHostAStudent()

        val imageForStudyAbroadButton = findViewById<ImageView>(R.id.imageView_activityMain_studyAbroad)
        val imageForHostAStudentButton = findViewById<ImageView>(R.id.imageView_activityMain_hostAStudent)
        Glide.with(this)
                .load(R.drawable.ep)
                .into(imageForStudyAbroadButton)

        Glide.with(this)
                .load(R.drawable.ap)
                .into(imageForHostAStudentButton)
    }

    // Intents

    private fun startHostAStudentDashboardWebView() {
        val intent = Intent(this, DashboardWebView::class.java)
        startActivity(intent)
    }

    private fun startStudyAbroadWebView() {
        val intent = Intent(this, StudyAbroadWebView::class.java)
        intent.putExtra("type", "study_abroad")
        startActivity(intent)
    }

    // Button Click Listeners

    private fun buttonListenerStudyAbroad() {
        val button = findViewById<Button>(R.id.button_activityMain_studyAbroad)

        button.setOnClickListener {
            val autoLoginEnabled = User.autoLoginEnabled("studyAbroad", this)

            val intent = when (autoLoginEnabled) {
                true -> Intent(this, StudyAbroadWebView::class.java)
                false -> Intent(this, StudyAbroadLogin::class.java)
            }

            intent.putExtra("type", "study_abroad")
            startActivity(intent)
        }
    }

    private fun buttonListenerHostAStudent() {
        val button = findViewById<Button>(R.id.button_activityMain_hostAStudent)

        button.setOnClickListener {
            val autoLoginEnabled = User.autoLoginEnabled("hostAStudent", this)

            val intent = when (autoLoginEnabled) {
                true -> Intent(this, DashboardWebView::class.java)
                false -> Intent(this, HomeWebView::class.java)
            }

            startActivity(intent)
        }
    }

    // Initializer Methods

    private fun initializeFlurryAgent() {
        FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "FLURRY_API_KEY")
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            channel.setShowBadge(true)

            // Register the channel with the system
            val notificationManager = getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }
    }

    // Badge Related

    private fun updateBadgeCounts() {
        if (User.autoLoginEnabled("studyAbroad", this)) {
            getStudyAbroadBadgeCountFromServer()
        }

        if (User.autoLoginEnabled("hostAStudent", this)) {
            getHostAStudentBadgeCountFromServer()
        }
    }

    private fun setStudyAbroadBadgeCount(badgeCount: Int) {
        val badgeCountView = findViewById<Button>(R.id.badgeCount_activityMain_studyAbroad)
        if (badgeCount > 0) {
            badgeCountView.text = badgeCount.toString()
            badgeCountView.visibility = View.VISIBLE
        } else {
            badgeCountView.visibility = View.INVISIBLE
        }
    }

    private fun setHostAStudentBadgeCount(badgeCount: Int) {
        val badgeCountView = findViewById<Button>(R.id.badgeCount_activityMain_hostAStudent)

        if (badgeCount > 0) {
            badgeCountView.text = badgeCount.toString()
            badgeCountView.visibility = View.VISIBLE
        } else {
            badgeCountView.visibility = View.INVISIBLE
        }
    }

    // Networking

    private fun getStudyAbroadBadgeCountFromServer() {
        val network = NetworkHelper()
        val headers = network.getHeaders("studyAbroad", this)
        val url = BuildConfig.STUDY_ABROAD_BADGE_COUNT_URL
        val queue = Volley.newRequestQueue(this)

        queue.add(object : StringRequest(
                Request.Method.GET,
                url,
                Response.Listener<String> { response ->
                    val json = JsonHelper()
                    val badgeCount = json.getBadgeCountFrom(response)
                    setStudyAbroadBadgeCount(badgeCount)
                    queue.stop()
                },
                Response.ErrorListener {
                    queue.stop()
                }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return headers
            }
        })

    }

    private fun getHostAStudentBadgeCountFromServer() {
        val network = NetworkHelper()
        val headers = network.getHeaders("hostAStudent", this)
        val url = BuildConfig.HOST_A_STUDENT_BADGE_COUNT_URL
        val queue = Volley.newRequestQueue(this)

        queue.add(object : StringRequest(
                Request.Method.GET,
                url,
                Response.Listener<String> { response ->
                    val json = JsonHelper()
                    val badgeCount = json.getBadgeCountFrom(response)
                    setHostAStudentBadgeCount(badgeCount)
                    queue.stop()
                },
                Response.ErrorListener { // Error Handling
                    queue.stop()
                }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return headers
            }
        })
    }

}
