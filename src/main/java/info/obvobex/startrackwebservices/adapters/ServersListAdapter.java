/*
 * Shows servers as cards with a name, an address and an optional remote image, and turns a tap on
 * a card into an item-click callback for the owner. Rows are recycled. Each getView call rebinds
 * the text and the click handler for the row's current position.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.Server;

import java.util.ArrayList;

public class ServersListAdapter extends BaseAdapter {
    private final ArrayList<Server> servers;
    private final AdapterView.OnItemClickListener listener;
    private final Context context;

    public ServersListAdapter(Context context, ArrayList<Server> servers, AdapterView.OnItemClickListener listener){
        this.context = context;
        this.servers = servers;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null server list shows as empty.
        if (servers != null) return servers.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        if (servers != null && position>=0 && position<servers.size()) return servers.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, with no range check.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.server_item, parent, false);
        }

        Server server = servers.get(position);
        TextView txtServer = convertView.findViewById(R.id.txtServerName);
        TextView txtServerUrl = convertView.findViewById(R.id.txtServerUrl);
        txtServer.setText(server.name);
        txtServerUrl.setText(server.url);
        // Picasso loads the image only when the URL has non-blank text; otherwise the image view
        // is left untouched.
        if (server.urlImage!=null && !server.urlImage.trim().isEmpty()) {
            ImageView imgServer = (ImageView) convertView.findViewById(R.id.imgServer);
            Picasso.get().load(server.urlImage).into(imgServer);
        }

        // The anonymous listener needs an effectively final reference, and convertView may have
        // been reassigned above.
        final View finalConvertView = convertView;
        // A new listener is set on every bind and replaces the one from the row's earlier use, so
        // a recycled card reports the position it currently shows.
        convertView.findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is cast to AdapterView to fit the callback, and the row view's
                // resource id is passed where a row id would normally go. With a null listener,
                // the tap does nothing.
                if (listener != null) listener.onItemClick((AdapterView) parent, finalConvertView, position, finalConvertView.getId());
            }
        });
        return convertView;
    }
}
