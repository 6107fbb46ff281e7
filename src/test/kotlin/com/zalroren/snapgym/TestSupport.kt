package com.zalroren.snapgym

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import backend.BackendServer
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * The host's part in the tests. Firestore and Auth are stand-ins that live for the whole test run,
 * so every test makes its own users with unique names.
 */
object TestSupport {
    const val PASSWORD = "Passw0rd!"
    private val counter = AtomicInteger()

    val app get() = RuntimeEnvironment.getApplication()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    fun unique(prefix: String) = "${prefix}_${System.nanoTime() % 100000}${counter.incrementAndGet()}"

    /** Runs what is due on the main thread (Task listeners, posted UI work). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets time pass on the main thread, for the screens' debounced checks. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for work on other threads (OkHttp, the backend) while running the main thread. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun <T> Task<T>.done(): T {
        idle()
        check(isComplete) { "Task not complete" }
        exception?.let { throw it }
        return result
    }

    /** Signs up a user through the Auth stand-in with a users/{uid} profile; it stays signed in. */
    fun newUser(username: String = unique("user"), fields: Map<String, Any> = emptyMap()): String {
        BackendServer.start()
        auth.signOut()
        val email = "$username@mail.example"
        auth.createUserWithEmailAndPassword(email, PASSWORD).done()
        val uid = auth.currentUser!!.uid
        val profile = mapOf(
            "uid" to uid, "username" to username, "email" to email, "firstName" to "First",
            "lastName" to username.replaceFirstChar { it.uppercase() }, "profileImage" to "", "fcmToken" to ""
        )
        db.collection("users").document(uid).set(profile + fields).done()
        return uid
    }

    fun signIn(uid: String) {
        val email = db.collection("users").document(uid).get().done().getString("email")!!
        auth.signOut()
        auth.signInWithEmailAndPassword(email, PASSWORD).done()
    }

    fun newPost(uid: String, fields: Map<String, Any> = emptyMap()): String {
        val user = db.collection("users").document(uid).get().done()
        val post = mapOf(
            "uid" to uid, "username" to user.getString("username")!!, "caption" to "Leg day",
            "imageUrl" to "", "mediaUrls" to ArrayList<String>(), "privacy" to "public",
            "timestamp" to System.currentTimeMillis(), "likes" to 0, "likedUsers" to ArrayList<String>(),
            "reactions" to HashMap<String, String>(), "date" to "01-01-2026", "userStreak" to 1
        )
        return db.collection("posts").add(post + fields).done().id
    }

    /** The device is online: Robolectric's default network has no internet capability. */
    fun online() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        idle()
    }

    inline fun <reified A : Activity> launch(intent: Intent = Intent(app, A::class.java)): A {
        online()
        val activity = Robolectric.buildActivity(A::class.java, intent).setup().get()
        idle()
        return activity
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
