/*
 * Renders a list of HomeMenuList entries as rows and picks one of two row layouts for each entry.
 * Plain entries get one icon and a title, and group headers get two icons and a title. The adapter
 * keeps its own reference to the item list so that getView can read each entry's flag, icons and
 * title by position.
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

public class HomeMenuAdapter extends ArrayAdapter<HomeMenuList> {
    Context context;

    ArrayList<HomeMenuList> menuItems;

    public HomeMenuAdapter(Context context, int resourceId, ArrayList<HomeMenuList> items) {


        super(context, resourceId, items);

        this.context = context;

        menuItems=items;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        // A new row is inflated on every call, so convertView is not reused; the entry's
        // isGroupHeader flag decides which layout and which view ids are used.
        if (!menuItems.get(position).isGroupHeader) {

            v = inflater.inflate(R.layout.list_row_design,parent,false);
            ImageView img1 = (ImageView) v.findViewById(R.id.imageView2);
            TextView tv1 = (TextView) v.findViewById(R.id.textView);
            img1.setImageResource(menuItems.get(position).icon1);
            tv1.setText(menuItems.get(position).title);
        }
        else
        {
            v=inflater.inflate(R.layout.custom_adapter_list,parent,false);
            ImageView img1=(ImageView)v.findViewById(R.id.imageView3);
            ImageView img2=(ImageView)v.findViewById(R.id.imageView4);
            TextView tv2=(TextView)v.findViewById(R.id.textView2);
            img1.setImageResource(menuItems.get(position).icon1);
            img2.setImageResource(menuItems.get(position).icon2);
            tv2.setText(menuItems.get(position).title);
        }
        return v;
    }
}
