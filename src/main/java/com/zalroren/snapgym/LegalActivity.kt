/*
 * Shows one of four fixed texts in a single title-and-body screen, chosen by the LEGAL_TYPE intent
 * extra. For the features text it also offers a dialog that writes a user's feature request to the
 * Firestore collection feature_requests. onCreate picks the text once, while the text getters
 * build a fresh string on each call; the terms and privacy texts embed the date at that moment. A
 * new dialog is built on each tap of the request button, and it closes itself only on cancel or
 * after a successful write.
 */
package com.zalroren.snapgym

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LegalActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)
        // With the action bar hidden, the screen uses tvLegalTitle and btnCloseLegal for its title
        // and its exit.
        supportActionBar?.hide()

        // A missing extra defaults to ABOUT, so starting this activity with no extras shows the
        // about text.
        val type = intent.getStringExtra("LEGAL_TYPE") ?: "ABOUT"

        val tvTitle = findViewById<TextView>(R.id.tvLegalTitle)
        val tvContent = findViewById<TextView>(R.id.tvLegalContent)
        val btnClose = findViewById<Button>(R.id.btnCloseLegal)
        // Looked up for every type, but only the FEATURES branch makes it visible; the click
        // listener below is attached in all cases.
        val btnRequestFeatureInside = findViewById<Button>(R.id.btnRequestFeatureInside)

        // Matching is exact and case-sensitive. A value such as "terms", or any unknown string,
        // hits no branch and leaves the title and body as the layout defines them.
        when (type) {
            "ABOUT" -> {
                tvTitle.text = "About SnapGym"
                tvContent.text = getAboutText()
            }
            "TERMS" -> {
                tvTitle.text = "Terms & Conditions"
                tvContent.text = getTermsText()
            }
            "PRIVACY" -> {
                tvTitle.text = "Privacy Policy"
                tvContent.text = getPrivacyText()
            }
            "FEATURES" -> {
                tvTitle.text = "Upcoming Features"
                tvContent.text = getFeaturesText()
                btnRequestFeatureInside.visibility = View.VISIBLE
            }
        }

        // finish() closes this screen and returns to the activity below it on the back stack.
        btnClose.setOnClickListener { finish() }
        
        btnRequestFeatureInside.setOnClickListener {
            showFeatureRequestDialog()
        }
    }

    /**
     * Returns a constant raw string. trimIndent removes the common leading indentation and the
     * blank first and last lines, so the source indentation does not appear on screen.
     */
    private fun getAboutText(): String {
        return """
            Welcome to SnapGym!
            
            SnapGym is your ultimate fitness companion, designed to bring together a community of health enthusiasts, athletes, and anyone looking to improve their physical well-being.
            
            Our Mission
            To empower individuals to achieve their fitness goals by providing a platform that fosters motivation, knowledge sharing, and a sense of belonging. We believe that fitness is a journey best traveled together.
            
            Key Features
            - Connect with fitness buddies and trainers globally.
            - Share your daily workouts, progress pictures, and milestones.
            - Discover new routines and exercises tailored to your goals.
            - Stay motivated with community support and engagement.
            
            Commitment to Quality
            Built with dedication, passion, and a commitment to quality by the Brightpath Team. We are continuously working to improve and expand SnapGym to serve you better. We adhere to the highest standards of data privacy and user safety.
            
            Contact Us
            If you have any questions, suggestions, or need assistance, please feel free to reach out to our support team at support@app.example.
            
            Thank you for being a part of the SnapGym family! Let's get fit together!
        """.trimIndent()
    }

    /**
     * The effective date is formatted from Date() at the moment of the call, using the device's
     * default locale. The pattern MMM dd, yyyy gives a short month name, a two-digit day and a
     * four-digit year, so the shown date follows the day the screen is opened.
     */
    private fun getTermsText(): String {
        return """
            Terms & Conditions
            
            Effective Date: ${SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date())}
            
            1. Acceptance of Terms
            By accessing and using the SnapGym application, you accept and agree to be bound by the terms and provision of this agreement.
            
            2. User Account and Security
            You are responsible for maintaining the confidentiality of your account and password. You agree to accept responsibility for all activities that occur under your account. SnapGym reserves the right to refuse service, terminate accounts, or remove content in our sole discretion.
            
            3. User-Generated Content
            You retain all of your ownership rights in your content. However, by submitting content to SnapGym, you grant us a worldwide, non-exclusive, royalty-free license to use, reproduce, distribute, and display that content in connection with the service.
            
            4. Prohibited Conduct
            You agree not to use the app to:
            - Post any content that is unlawful, harmful, threatening, abusive, or defamatory.
            - Impersonate any person or entity.
            - Upload viruses or malicious code.
            - Engage in bullying, intimidation, or harassment of any user.
            
            5. Termination
            We may terminate or suspend access to our service immediately, without prior notice or liability, for any reason whatsoever, including without limitation if you breach the Terms.
            
            6. Limitation of Liability
            In no event shall SnapGym, nor its directors, employees, partners, agents, suppliers, or affiliates, be liable for any indirect, incidental, special, consequential or punitive damages, including without limitation, loss of profits, data, use, goodwill, or other intangible losses, resulting from your access to or use of or inability to access or use the Service.
            
            7. Changes
            We reserve the right, at our sole discretion, to modify or replace these Terms at any time. What constitutes a material change will be determined at our sole discretion.
            
            8. Contact Us
            If you have any questions regarding these Terms, please contact us at support@app.example.
        """.trimIndent()
    }

    /**
     * Built the same way as the terms text, including a date read from the clock at call time
     * rather than a stored value.
     */
    private fun getPrivacyText(): String {
        return """
            Privacy Policy
            
            Effective Date: ${SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date())}
            
            SnapGym ("we", "our", or "us") is committed to protecting your privacy. This Privacy Policy explains how your personal information is collected, used, and disclosed by SnapGym.
            
            1. Information We Collect
            - Personal Information: When you create an account, we may collect personal information such as your name, email address, profile picture, and date of birth.
            - Usage Data: We collect information about your activity on our app, like the posts you like, the comments you make, and the users you follow.
            - Device Information: We may collect device-specific information such as hardware model, operating system version, and unique device identifiers.
            
            2. How We Use Your Information
            We use the information we collect in various ways, including to:
            - Provide, operate, and maintain our app.
            - Improve, personalize, and expand our app.
            - Understand and analyze how you use our app.
            - Develop new products, services, features, and functionality.
            - Communicate with you for customer service, updates, and marketing.
            
            3. Information Sharing and Disclosure
            We do not sell, trade, or rent your personal identification information to others. We may share generic aggregated demographic information not linked to any personal identification information with our business partners. We may disclose your information where required by law.
            
            4. Data Security
            We implement a variety of security measures to maintain the safety of your personal information. However, no method of transmission over the Internet, or method of electronic storage is 100% secure.
            
            5. Your Rights
            Depending on your location, you may have rights to access, correct, or delete your personal data. You can manage most of your information directly within your profile settings.
            
            6. Changes to This Privacy Policy
            We may update our Privacy Policy from time to time. We will notify you of any changes by posting the new Privacy Policy on this page and updating the "Effective Date" at the top.
            
            7. Contact Us
            If you have any questions about this Privacy Policy, please contact us at support@app.example.
        """.trimIndent()
    }

    /**
     * The emoji and bullet characters go straight into the TextView, so how they look depends on
     * the device's fonts. The closing line refers to btnRequestFeatureInside, which only the
     * FEATURES branch shows.
     */
    private fun getFeaturesText(): String {
        return """
            🚀 GEAR UP FOR THE FUTURE OF SNAPGYM! 🚀
            
            We are pushing the boundaries to bring you the ultimate fitness experience! Our development team is working around the clock to drop some mind-blowing updates very soon. Get ready to take your fitness journey to the next level! 🔥
            
            ✨ EXCITING ENHANCEMENTS ON THE WAY! ✨
            • 🏆 Next-Level Badges & Streaks: Your consistency is about to get rewarded like never before! Prepare for epic new badges and streak milestones!
            • 🎨 Revamped Upload UI: Sharing your progress is getting a massive upgrade! Smoother, faster, and gorgeously redesigned.
            • 👤 My Profile 2.0: We're cooking up something huge for your profile section. It's going to blow your mind!
            • ⚙️ Supercharged Profile Editing: More power, more customization! Express yourself exactly how you want.
            
            🌟 MAJOR NEW FEATURES DROPPING SOON! 🌟
            • 🤝 Find a Fitness Partner: Never train alone again! Instantly connect with local athletes who share your exact vibe and fitness goals.
            • 🏋️ Find the Perfect Gym: Discover, review, and join the top-rated gyms in your area with a single tap.
            • 🥇 Hire a Pro Fitness Coach: Ready for serious results? Connect directly with certified, world-class trainers right inside the app!
            • 🥗 Consult a Nutritionist: Abs are made in the kitchen! Get personalized diet plans from verified professionals to fuel your gains.
            • 📊 Advanced Progress Tracking: Visualize your sweat and tears with beautiful, interactive charts that track your reps, sets, and PRs!
            • 🌍 Epic In-App Challenges: Compete globally! Join massive community challenges, crush the leaderboard, and unlock exclusive rewards!
            
            💡 GOT A CRAZY GOOD IDEA? 💡
            We build SnapGym for YOU! If there's a game-changing feature you're dying to see, smash that button below and let us know! 
        """.trimIndent()
    }

    /**
     * Builds a new Dialog on each call, so text typed into an earlier dialog is not carried over.
     */
    private fun showFeatureRequestDialog() {
        val dialog = android.app.Dialog(this)
        dialog.setContentView(R.layout.layout_feature_request_dialog)
        // A transparent window background means only the layout's own drawing shows, without the
        // default dialog window background.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // Set width to almost full screen
        val width = (resources.displayMetrics.widthPixels * 0.95).toInt()
        // For example, a 1080-pixel-wide display gives int(1080 × 0.95) = 1026 pixels; the height
        // wraps the content.
        dialog.window?.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        val etFeature = dialog.findViewById<EditText>(R.id.etFeatureRequest)
        // The cancel and send controls are TextViews used as buttons. The dialog layout must
        // contain all three IDs for the listener calls below to work.
        val btnCancel = dialog.findViewById<android.widget.TextView>(R.id.btnCancelFeature)
        val btnSend = dialog.findViewById<android.widget.TextView>(R.id.btnSendFeature)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSend.setOnClickListener {
            // The input is trimmed first, so input made only of spaces counts as empty and reaches
            // the else branch.
            val text = etFeature.text.toString().trim()
            if (text.isNotEmpty()) {
                val db = com.google.firebase.firestore.FirebaseFirestore.getInstance()
                // userId and email come from the signed-in Firebase user and are null when nobody
                // is signed in. serverTimestamp is a marker that Firestore replaces with the
                // server's time when the write is stored.
                val data = hashMapOf(
                    "request" to text,
                    "timestamp" to com.google.firebase.firestore.FieldValue.serverTimestamp(),
                    "userId" to com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid,
                    "email" to com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.email
                )
                // add creates a document with a generated id. Its listeners run on the main thread
                // by default, so showing toasts and dismissing the dialog there is allowed.
                db.collection("feature_requests").add(data)
                    .addOnSuccessListener {
                        Toast.makeText(this, "Thank you! Your feature request has been submitted.", Toast.LENGTH_LONG).show()
                        dialog.dismiss()
                    }
                    .addOnFailureListener {
                        // On failure the dialog stays open with the typed text kept, so the user
                        // can press send again.
                        Toast.makeText(this, "Failed to submit request. Please try again.", Toast.LENGTH_SHORT).show()
                    }
            } else {
                // Empty input sends nothing and leaves the dialog open for the user to type.
                Toast.makeText(this, "Please describe your feature first.", Toast.LENGTH_SHORT).show()
            }
        }
        // show is called after every listener is set, so the dialog never appears with an unwired
        // control.
        dialog.show()
    }
}
