/*
 * Shows one photo full screen, titled from the "title" extra; without a "photo_id" the screen
 * closes at once. The "entity" extra chooses the address. A driver's picture comes from the api's
 * driver-image helper. Any other entity uses a vehicle picture path appended to the api base.
 * Picasso loads the image into the view and hides the progress bar whether it succeeds or fails.
 */
package info.obvobex.startrackwebservices

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import info.obvobex.startrackwebservices.app.StartrackApp

/**
 * Shows an asset's or a driver's photo full size. Extras: "photo_id" (the picture's id), "entity"
 * (StartrackApp.TripEntities, whose photo it is) and "title".
 */
class ImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_assetprofile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra("title")

        val photoId = intent.getStringExtra("photo_id")
        if (photoId == null) {
            finish()
            return
        }
        val api = (application as StartrackApp).api
        // Any entity other than DRIVER_ENTITY, including a missing extra, takes the vehicle path;
        // a photo_id of "42" gives "/images/attribs/vehicle/picture_42".
        val url = if (intent.getSerializableExtra("entity") == StartrackApp.TripEntities.DRIVER_ENTITY) {
            api.driverImageUrl(photoId, false)
        } else {
            api.getUrlWithAppendedPath(String.format("/images/attribs/vehicle/picture_%s", photoId))
        }
        val progress = findViewById<ProgressBar>(R.id.progressImage)
        Picasso.get().load(url).into(findViewById<ImageView>(R.id.imgFull), object : Callback {
            override fun onSuccess() {
                progress.visibility = View.GONE
            }

            // A failed load also hides the spinner, so the screen never keeps spinning; the toast
            // is the only sign of the error.
            override fun onError(e: Exception) {
                progress.visibility = View.GONE
                Toast.makeText(this@ImageActivity, R.string.photo_not_loaded_assetprofile, Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
