/*
 * Fills a grid with one tile per entry in cards, showing the entry's image, loaded by Picasso from
 * its web link, and its name. Each getView call inflates a fresh tile. Tapping a tile opens
 * ViewImageSearch with that entry's link, name and position, plus the whole listCards list as
 * parcelables, so the next screen receives every entry.
 */
package com.melvifen.zoomdp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class RecentGridAdapter extends BaseAdapter {

    /**
     * Static, so one set is shared by every adapter; each new adapter replaces it with an empty
     * set.
     */
    public static HashSet<Integer> selectedCards;
    Button popular;
    private String name;
    private Vector<CardContainer> cards;
    public static final String PARCEL = "mylist";

    List<CardContainer> listCards = new ArrayList<>();
    Context mContext;

    /**
     * cards is what the grid counts and displays, while listCards is only parceled on a tap;
     * ResultsGrid fills both in step, so positions in one match the other.
     */
    public RecentGridAdapter(Context context, List<CardContainer> listCards, Vector<CardContainer> cards, String name) {
        selectedCards = new HashSet<>();
        this.mContext = context;
        this.listCards = listCards;
        this.name = name;
        this.cards = cards;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The screen width in pixels sizes each image as a half-width square, e.g. 1080 gives 540
        // by 540.
        int width = mContext.getResources().getDisplayMetrics().widthPixels;

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView = inflater.inflate(R.layout.list_item_creditcardsn, parent, false);
        ImageView imageView = gridView.findViewById(R.id.imageView1);

        // load the image from its web link, cropped to half the screen width
        String webLink = cards.get(position).webLink;
        // Shows the loading image until the download finishes and the fail image if it can't load;
        // resize followed by centerCrop fills the square without distortion.
        Picasso.with(mContext).load(webLink).placeholder(R.mipmap.wloading).error(R.mipmap.superfail).resize(width / 2, width / 2).centerCrop().into(imageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });


        // set text
        TextView textView = gridView.findViewById(R.id.textView3);
        textView.setText(cards.get(position).cardName);
        gridView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(mContext, ViewImageSearch.class);
                i.putExtra("IMAGE_URL", cards.get(position).webLink);
                i.putExtra("PROFILE", cards.get(position).cardName);
                i.putExtra("POSITION", position);
                i.putExtra("NAME", name);

                Bundle args = new Bundle();
                // The cast needs listCards to be an ArrayList at runtime, which holds for the list
                // ResultsGrid passes in.
                args.putParcelableArrayList(PARCEL, (ArrayList<? extends Parcelable>) listCards);
                i.putExtras(args);
                mContext.startActivity(i);
            }
        });

        return gridView;
    }

    protected static class ViewHolder {
        public final RelativeLayout relativeLayout;
        public final ImageView imageView;
        public final TextView tv;

        public ViewHolder(RelativeLayout relativeLayout, ImageView imageView, TextView tv) {
            this.relativeLayout = relativeLayout;
            this.imageView = imageView;
            this.tv = tv;
        }
    }

}
