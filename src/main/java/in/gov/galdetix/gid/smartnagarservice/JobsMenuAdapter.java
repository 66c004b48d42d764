/*
 * Backs a list of ImageNode jobs: each row shows the job's garbage type and image id as text, plus
 * a coloured marker icon chosen from the job's status string.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

//Adapter to display jobs list in the drawer menu
public class JobsMenuAdapter extends ArrayAdapter<ImageNode> {

    Context context;
    /**
     * These row views are reassigned on every getView call, so they only refer to the row built
     * most recently.
     */
    TextView tvDate;
    ImageView imageStatus;
    ArrayList<ImageNode> imageNodes;

    public JobsMenuAdapter(Context context, int resourceId, ArrayList<ImageNode> items) {
        super(context, resourceId, items);
        this.context = context;
        this.imageNodes=items;
    }
    /**
     * Inflates a fresh row on every call and does not reuse convertView; for garbage type Plastic
     * and image id 42 the text reads Plastic#:42.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating the row layout
        View v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.list_row_recent_design, parent, false);
        imageStatus = (ImageView)v.findViewById(R.id.imageStatus);
        tvDate=(TextView)v.findViewById(R.id.tvDate);
        //Show job id and garbage type
        tvDate.setText(imageNodes.get(position).getGarbageType()+"#:"+imageNodes.get(position).getImageId());
        //Different colour indicate different status
        if(imageNodes.get(position).getStatus().equals("0")){
            // Statuses 0 to 3 map to red, orange, yellow and green. Any other string keeps the
            // icon from the layout, and the status must not be null.
            imageStatus.setImageResource(R.drawable.marker_red);
        }
        else if(imageNodes.get(position).getStatus().equals("1")){
            imageStatus.setImageResource(R.drawable.marker_orange);
        }
        else if(imageNodes.get(position).getStatus().equals("2")){
            imageStatus.setImageResource(R.drawable.marker_yellow);
        }
        else if(imageNodes.get(position).getStatus().equals("3")){
            imageStatus.setImageResource(R.drawable.marker_green);
        }

        return v;
    }
}
