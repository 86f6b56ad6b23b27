/*
 * Shows the about screen: the toolbar's back arrow closes it, a fixed version label is filled in,
 * two buttons open legal pages in a Custom Tab, and the email button opens a mailto link.
 */
package io.veldetro.software.brilic.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import io.veldetro.software.brilic.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity: AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        toolBar.setNavigationOnClickListener {
            finish()
        }
        versionLabel.text = "v. 1.8.7"


        termsBtn.setOnClickListener {
            val intent = CustomTabsIntent.Builder().build()

            intent.launchUrl(this@AboutActivity, Uri.parse("https://legal.example/en/terms-of-use"))
        }

        privacyBtn.setOnClickListener {
            val intent = CustomTabsIntent.Builder().build()

            intent.launchUrl(this@AboutActivity, Uri.parse("https://legal.example/en/privacy-policy"))
        }

        emailBtn.setOnClickListener {
            try{
                val i = Intent(Intent.ACTION_VIEW)
                // The address is taken from the button's own displayed text, so editing that label
                // changes the recipient; if no app can handle the mailto link, the exception is
                // caught and only logged.
                i.data = Uri.parse("mailto:" + emailBtn.text)
                startActivity(i)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }
}
