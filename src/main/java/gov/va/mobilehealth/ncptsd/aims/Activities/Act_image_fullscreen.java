/*
 * Shows one image, whose URI string arrives in the "content" extra, in a zoomable and pannable
 * view that fills the screen; the close icon finishes the activity.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.R;

import ooo.oxo.library.widget.TouchImageView;

/**
 * Shows an image taking the full screen and giving the user an option to zoom and pan the image.
 */
public class Act_image_fullscreen extends AppCompatActivity {

    private TouchImageView fullscreenImage;
    private ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without extras finishes the activity, since the image URI has to come from the
        // caller.
        if (getIntent().getExtras() == null) {
            finish();
        }
        setContentView(R.layout.act_image_fullscreen);
        fullscreenImage = (TouchImageView) findViewById(R.id.img_fullscreen_img);
        closeButton = (ImageView) findViewById(R.id.img_fullscreen_img_close);
        //retrieve image URI from calling Activity
        String content = getIntent().getStringExtra("content");
        // A target height of 0 makes Picasso scale the image to the real screen width while
        // keeping its aspect ratio.
        Picasso.get().load(Uri.parse(content)).resize(AppUtils.getRealScreenWidth(this), 0).into(fullscreenImage);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
