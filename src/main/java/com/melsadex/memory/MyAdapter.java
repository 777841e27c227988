/*
 * Fills a list with Model rows, each drawn either as a group header or as a title/counter row.
 * Both kinds use an asset font. The counter's colour comes from its text. Clicks on the title or
 * the counter go to an optional MyAdapterCallback. They are dropped when no callback is set or
 * when its context is "mp_online_toplist", so setCallback has to be called before rows are
 * clicked.
 */
package com.melsadex.memory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends ArrayAdapter<Model> {

    private final Context context;
    private final ArrayList<Model> modelsArrayList;

    // Callback-Interface für die Rückmeldung
    public interface MyAdapterCallback {
        void callStartGame(String name);
        /**
         * The counter view is handed over so that the receiver can change its text or state after
         * the request.
         */
        void callFriends(String page, String name, String call, TextView cv);
        String getName();
        String getContext();
    }

    private MyAdapterCallback callback;

    public void setCallback(MyAdapterCallback callback) {
        this.callback = callback;
    }

    public MyAdapter(Context context, ArrayList<Model> modelsArrayList) {
        super(context, R.layout.target_item, modelsArrayList);

        this.context = context;
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so listeners and
        // colours are always set on fresh views.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        if (!modelsArrayList.get(position).isGroupHeader()) {
            rowView = inflater.inflate(R.layout.target_item, parent, false);

            TextView titleView      = rowView.findViewById(R.id.item_title);
            final TextView counterView = rowView.findViewById(R.id.item_counter);

            titleView.setText(modelsArrayList.get(position).getTitle());
            counterView.setText(modelsArrayList.get(position).getCounter());

            counterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                        // Klick auf Zähler → Callback mit Status
                        if (callback != null) {
                            // The flag is "0" when the counter shows "+" and "1" otherwise, sent
                            // to "friends.php" together with the row's title.
                            if (!"mp_online_toplist".equals(callback.getContext())) {
                                if (counterView.getText().toString().contains("+")) {
                                    callback.callFriends("friends.php", titleView.getText().toString(), "0", counterView);
                                }
                                else {
                                    callback.callFriends("friends.php", titleView.getText().toString(), "1", counterView);
                                }
                            }
                        }
                    }
            });

            // Klasske Methode: setOnClickListener: Klicklistener anmelden
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Klick auf Name → Callback mit Status
                    if (callback != null) {
                        if (!"mp_online_toplist".equals(callback.getContext())) {
                            // The title text is passed as shown, including any prefix before the
                            // name.
                            callback.callStartGame(titleView.getText().toString());
                        }
                    }
                }
            });

            // The font is loaded from assets again for each row that is drawn.
            Typeface myCustomFont = Typeface.createFromAsset(context.getAssets(), "HANDGOTL.TTF");
            titleView.setTypeface(myCustomFont);
            // Textfarbe des Namens
            titleView.setTextColor(Color.BLACK);

            counterView.setTypeface(myCustomFont);
            // Farbe je nach Status Gewinnen/Verlieren setzen
            if (String.valueOf(counterView.getText()).contains(":")) {

                String[] aScore = String.valueOf(counterView.getText()).split(":");
                if (Integer.parseInt(aScore[0]) > Integer.parseInt(aScore[1])) {
                    counterView.setTextColor(Color.parseColor("#00FF00"));
                } else if (Integer.parseInt(aScore[0]) == Integer.parseInt(aScore[1])) {
                    counterView.setTextColor(Color.parseColor("#FFA500"));
                } else {
                    counterView.setTextColor(Color.parseColor("#FF0000"));
                }
            } else if(String.valueOf(counterView.getText()).contains("+")) {
                counterView.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                if(String.valueOf(counterView.getText()).contains("-")) {
                    counterView.setTextColor(Color.parseColor("#FF0000"));
                } else
                counterView.setTextColor(Color.parseColor("#FFA500"));
            }

            // Farbe blau für eigenen Namen
            if(callback!=null) {
                String sName = titleView.getText().toString();
                String sEigenerName = callback.getName();

                if (sName.contains(" ")) {
                    if (sName.split(" ")[1].equals(sEigenerName)) {
                        counterView.setTextColor(Color.parseColor("#0078FF"));
                    }
                }
            }

        } else {
            // Header rows show only a title and get no click listeners.
            rowView = inflater.inflate(R.layout.group_header_item, parent, false);
            TextView titleView = rowView.findViewById(R.id.header);
            titleView.setText(modelsArrayList.get(position).getTitle());
            Typeface myCustomFont = Typeface.createFromAsset(context.getAssets(), "HANDGOTL.TTF");
            titleView.setTypeface(myCustomFont);
            // Textfarbe des Namens
            titleView.setTextColor(Color.BLACK);

        }
        return rowView;
    }
}
