/*
 * Lists commands, each row showing the command's description and an icon loaded from the server.
 * An icon is fetched only when a command carries an image string. That string is a path, which the
 * application's API helper turns into a full URL before Picasso loads it into the row. getItem
 * returns null for positions outside the list.
 */
package info.obvobex.startrackwebservices.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Command;

import java.util.ArrayList;

public class CommandsListAdapter extends BaseAdapter {

    private final ArrayList<Command> commandList;
    private final Context context;


    public CommandsListAdapter(Context context, ArrayList<Command> commandList) {

        this.context = context;
        this.commandList = commandList;

    }

    @Override
    public int getCount() {

        // Unlike getItem, this has no null guard, so commandList must not be null.
        return commandList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < commandList.size()) {
            return commandList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.commands_item, parent, false);
        } else {
            view = convertView;
        }


        Command command = commandList.get(position);

        TextView titleView = (TextView) view.findViewById(R.id.txtCommandName);
        titleView.setText(command.getDescription());

        ImageView iconView = (ImageView) view.findViewById(R.id.commandImage);

        if(command.getImageString()!=null){

            StartrackApp app = (StartrackApp) context.getApplicationContext();
            String imageUrl=command.getImageString();
            // The stored image string is a path, made into a full URL by the API helper before
            // loading.
            imageUrl=app.getApi().getUrlWithAppendedPath(imageUrl);
            // Picasso loads in the background and drops any earlier pending request for the same
            // view, so a recycled row does not receive an older command's icon late.
            Picasso.get().load(imageUrl).into(iconView);
        }

        return view;

    }

}
