/*
 * Shows a grid of channels and reports the user's picks to a ChannelListener. The grid holds
 * either the list passed in the arguments or, in favorite mode, the stored favorites. A click
 * selects a channel, and a second click on the same position within a second reports a double
 * click; blocked channels ask for the stored password first. The context menu toggles favorites
 * and blocking through ChannelStore. Stepping to the next or previous channel starts from the same
 * lastPosition that clicks update, and it skips blocked channels. Nothing is reported until
 * setListener has been called.
 */
package by.renvitro.iptv;

import com.squareup.picasso.Picasso;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.iptv.model.Channel;
import by.smartbox.player.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ChannelAdapter adapter;
    private GridView gridView;
    private ChannelListener listener;
    /**
     * Index of the last selected item in the current adapter; it starts at 0 and is moved by
     * clicks and by stepping.
     */
    private int lastPosition;
    /**
     * Time in milliseconds of the last single click; it is reset to 0 after a double click, so a
     * third quick click counts as a single click again.
     */
    private long lastClickTime;
    private boolean favoriteMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold "favorite" and a serializable "list" of channels.
        favoriteMode = getArguments().getBoolean("favorite");
        ArrayList<Channel> channelsAll = (ArrayList<Channel>) getArguments().getSerializable("list");
        // In favorite mode the grid starts empty and onResume fills it from the stored favorites,
        // because onResume runs after onCreateView.
        ArrayList<Channel> channels = favoriteMode ? new ArrayList<Channel>() : channelsAll;
        View root = inflater.inflate(R.layout.fragment, container, false);
        gridView = (GridView) root.findViewById(R.id.grid);
        // The empty view shows whenever the adapter has no items, for example when there are no
        // favorites or a filter matches nothing.
        gridView.setEmptyView(root.findViewById(R.id.emptyView));
        adapter = new ChannelAdapter(container.getContext(), channels);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        registerForContextMenu(gridView);

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        Log.log("onItemClick " + position);
        if (listener == null) {
            return;
        }
        // A second click on the same item within a second counts as a double click
        if (lastPosition == position && System.currentTimeMillis() - lastClickTime < 1000) {
            // Example: a click on position 3 at 10000 ms and another at 10600 ms differ by 600 <
            // 1000, so this is a double click; clearing lastClickTime makes the next click a
            // single one.
            listener.onChannelDoubleClicked(adapter.getItem(position));
            lastClickTime = 0;
        } else {
            ArrayList<Channel> blocked = ChannelStore.getBlocked(getActivity());
            // The check relies on the equality of Channel that ArrayList.contains uses.
            if (blocked.contains(adapter.getItem(position))) {
                // The dialog answers later; selection happens only in the callback on a matching
                // password, while lastPosition and lastClickTime below are updated at once.
                PlayerUtils.showPasswordDialog(getActivity(), new PlayerUtils.PasswordCallback() {
                    @Override
                    public void onPasswordEntered(String password) {
                        if (password.equals(ConfigPrefs.getPass(getActivity()))) {
                            listener.onChannelSelected(adapter.getItem(position));
                        } else {
                            Toast.makeText(getActivity(), "Invalid password", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                listener.onChannelSelected(adapter.getItem(position));
            }
            lastPosition = position;
            lastClickTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.log("onCreateContextMenu");
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Item id 1 is the favorite toggle and id 2 the block toggle; onContextItemSelected tells
        // them apart by id.
        menu.add(0, 1, 0, favoriteMode ? "Remove from favorites" : "Add to favorites");
        int position = acmi.position;

        // The block item is added only when the pressed position lies within the adapter's current
        // count.
        if (position < adapter.getCount()) {
            final Channel channel = adapter.getItem(position);
            ArrayList<Channel> blocked = ChannelStore.getBlocked(getActivity());
            menu.add(0, 2, 0, blocked.contains(channel) ? "Unblock" : "Block");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to every fragment in turn; returning false lets the
        // visible fragment handle the event instead of this one.
        if (!getUserVisibleHint()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Channel channel = adapter.getItem(acmi.position);
        if (item.getItemId() == 1) {
            if (favoriteMode) {
                ChannelStore.removeFavorite(getActivity(), channel);
                // A new adapter built from the stored favorites refreshes the grid after removal.
                adapter = new ChannelAdapter(getActivity(), ChannelStore.getFavorites(getActivity()));
                gridView.setAdapter(adapter);
            } else {
                // The full list stays unchanged; a favorites grid shows the new entry on its next
                // onResume.
                ChannelStore.addFavorite(getActivity(), channel);
            }
            return true;
        }
        // Any item id other than 1 reaches this point and toggles blocking.
        ArrayList<Channel> blocked = ChannelStore.getBlocked(getActivity());
        if (blocked.contains(channel)) {
            PlayerUtils.showPasswordDialog(getActivity(), new PlayerUtils.PasswordCallback() {
                @Override
                public void onPasswordEntered(String password) {
                    if (password.equals(ConfigPrefs.getPass(getActivity()))) {
                        ChannelStore.removeBlocked(getActivity(), channel);
                    } else {
                        Toast.makeText(getActivity(), "Invalid password", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // With a password already stored, blocking needs no prompt; only unblocking asks for
            // it.
            if (ConfigPrefs.getPass(getActivity()) != null) {
                ChannelStore.addBlocked(getActivity(), channel);
            } else {
                // No password yet: the entered one becomes the password
                PlayerUtils.showPasswordDialog(getActivity(), new PlayerUtils.PasswordCallback() {
                    @Override
                    public void onPasswordEntered(String password) {
                        // The first password entered here becomes the stored password, and the
                        // channel is blocked.
                        ConfigPrefs.setPass(getActivity(), password);
                        ChannelStore.addBlocked(getActivity(), channel);
                    }
                });
            }
        }
        return true;
    }

    public void selectNext() {
        if (adapter != null && adapter.getCount() > 0) {
            ArrayList<Channel> blocked = ChannelStore.getBlocked(getActivity());
            // A filter or a removed favorite may leave fewer items than the last position
            lastPosition = Math.min(lastPosition, adapter.getCount() - 1);
            int oldPosition = lastPosition;
            // Walks forward, wrapping from the last index to 0, and skips blocked channels; it
            // stops on a free channel or after a full circle. Example: 4 items, lastPosition 3,
            // item 0 blocked: 3 goes to 0, which is blocked, then to 1, which is selected.
            do {
                lastPosition++;
                if (lastPosition >= adapter.getCount()) {
                    lastPosition = 0;
                }
            } while (blocked.contains(adapter.getItem(lastPosition)) && lastPosition != oldPosition);
            // When every other channel is blocked the loop returns to oldPosition and nothing is
            // selected.
            if (lastPosition != oldPosition) {
                if (listener != null) {
                    Channel channel = adapter.getItem(lastPosition);
                    listener.onChannelSelected(channel);
                    Toast.makeText(getActivity(), channel.getName(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void selectPrevious() {
        if (adapter != null && adapter.getCount() > 0) {
            ArrayList<Channel> blocked = ChannelStore.getBlocked(getActivity());
            // A filter or a removed favorite may leave fewer items than the last position
            lastPosition = Math.min(lastPosition, adapter.getCount() - 1);
            int oldPosition = lastPosition;
            // Mirrors selectNext but walks backward, wrapping from 0 to count - 1: with 4 items,
            // position 0 moves to 3.
            do {
                lastPosition--;
                if (lastPosition < 0) {
                    lastPosition = adapter.getCount() - 1;
                }
            } while (blocked.contains(adapter.getItem(lastPosition)) && lastPosition != oldPosition);
            if (lastPosition != oldPosition) {
                if (listener != null) {
                    Channel channel = adapter.getItem(lastPosition);
                    listener.onChannelSelected(channel);
                    Toast.makeText(getActivity(), channel.getName(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    public void filterChannels(String query) {
        // ArrayAdapter filters asynchronously by each item's string form; after that, the
        // positions used by clicks and stepping refer to the filtered list.
        adapter.getFilter().filter(query);
    }

    /**
     * Clicks and stepping report selections; only clicks report double clicks.
     */
    public interface ChannelListener {
        void onChannelSelected(Channel channel);

        void onChannelDoubleClicked(Channel channel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows favorites changed elsewhere, and the new adapter drops
        // any filter applied to the old one.
        if (favoriteMode) {
            adapter = new ChannelAdapter(getActivity(), ChannelStore.getFavorites(getActivity()));
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Keeps the two child views of an item layout in the view's tag, so recycled views skip
     * findViewById.
     */
    private class ViewHolder {
        TextView text;
        ImageView icon;

        public ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            text = (TextView) v.findViewById(R.id.text);
        }
    }

    private class ChannelAdapter extends ArrayAdapter<Channel> {
        public ChannelAdapter(Context context, List<Channel> channels) {
            super(context, R.layout.item, channels);
        }

        @Override
        public View getView(int pos, View v, ViewGroup container) {
            if (v == null) {
                LayoutInflater inf = LayoutInflater.from(container.getContext());
                v = inf.inflate(R.layout.item, container, false);
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            Channel channel = getItem(pos);

            // Numbers are 1-based adapter positions, so position 0 shows "1. Name", and after
            // filtering they follow the filtered order.
            holder.text.setText((pos + 1) + ". " + channel.getName());

            String logoUrl = channel.getImageUrl();
            // Only logos starting with "http" load through Picasso, with the launcher icon as
            // placeholder. Other logos set the launcher icon directly, which also replaces a
            // recycled view's old image.
            if (logoUrl != null && logoUrl.startsWith("http")) {
                Picasso.with(container.getContext()).load(logoUrl).placeholder(R.mipmap.ic_launcher).into(holder.icon);
            } else {
                holder.icon.setImageResource(R.mipmap.ic_launcher);
            }

            return v;
        }
    }
}
