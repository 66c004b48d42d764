/*
 * Displays an image file together with its timestamp, both read from the launching intent's extras
 * under the keys ImageTime and ImagePath.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public class ImagePreview extends AppCompatActivity {
    ImageView imageView;
    ImageNode imageNode;
    TextView tvDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        initialiseView();
    }


    void initialiseView(){
        // The activity must be started with extras; otherwise getExtras returns null and the calls
        // below cannot read from it.
        Bundle data=getIntent().getExtras();

        tvDate = (TextView)findViewById(R.id.dateView);
        tvDate.setText(data.getString("ImageTime"));
        imageView=(ImageView)findViewById(R.id.imagePreview);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a fraction of the original width and height to limit memory use. If the file
        // cannot be decoded, the bitmap is null and the view shows no image.
        options.inSampleSize = 3;
        Bitmap bMap = BitmapFactory.decodeFile (data.getString("ImagePath"), options);

        imageView.setImageBitmap(bMap);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
