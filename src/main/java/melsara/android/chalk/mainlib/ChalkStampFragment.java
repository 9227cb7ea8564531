/*
 * Stamp picker screen. It receives the category list and the id-to-stamps map as Serializable
 * arguments, shows category thumbnails in a horizontal strip, and shows the stamps of the selected
 * category in a grid. The shared field foreignKey links the two: a category tap sets it and
 * refreshes the grid, whose adapter reads stampMap.get(foreignKey). A stamp tap sends that stamp's
 * id and image path to the target fragment through onActivityResult and then removes this
 * fragment. The close button pops the back stack instead and sends nothing.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ChalkStampFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ChalkStampFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChalkStampFragment extends Fragment {
    /**
     * Argument keys under which newInstance stores the two collections.
     */
    private static final String categoryArrayP = "categoryArray";
    private static final String stampMapP = "stampMap";

    private ArrayList<HashMap<String, String>> categoryArray;
    private HashMap<String, ArrayList<HashMap<String, String>>> stampMap;

    /**
     * Category id whose stamps the grid shows. It starts as the first category's id and stays null
     * when there are no categories.
     */
    private String foreignKey;

    private OnFragmentInteractionListener mListener;


    CategoryAdapter categoryAdapter;
    StampAdapter stampAdapter;

    /**
     * This fragment, kept so the grid item listener can remove it; inside that listener, `this`
     * means the listener.
     */
    private Fragment mFlagment;

    public class CategoryAdapter extends RecyclerView.Adapter<ViewHolder2> {

        @NonNull
        @Override
        public ViewHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chalk_stamp_category_grid, parent, false);
            return new ViewHolder2(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder2 holder, final int position) {
            // BitmapFactory.decodeFile returns null when the thumbnail is not downloaded yet,
            // which leaves the cell blank.
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(categoryArray.get(position).get("image")));
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyDataSetChanged makes the grid call getCount and getView again against
                    // the new key.
                    foreignKey = categoryArray.get(position).get("foreign_key");
                    stampAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return categoryArray.size();
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the positions.
            return(position);
        }
    }

    private class ViewHolder2 extends RecyclerView.ViewHolder {
        ImageView imageView;
        ViewHolder2(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }




    public class StampAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public StampAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // A missing list, including the lookup for a null key, gives an empty grid rather than
            // an error.
            ArrayList<HashMap<String, String>> arrayList = stampMap.get(foreignKey);
            if (arrayList != null) {
                return arrayList.size();
            } else {
                return 0;
            }
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            // This is only called for positions below getCount, so the list exists here.
            return stampMap.get(foreignKey).get(position);
        }

        @Override
        public long getItemId(int position) {
            return(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ChalkStampFragment.ViewHolder holder;

            // 最初のセルを作る時だけViewを作成
            if(convertView == null) {
                // セルのレイアウトファイルからViewを作成
                convertView = inflater.inflate(R.layout.chalk_stamp_grid, null);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.imageView);
                convertView.setTag(holder);
            }else{
                // 使いまわしができる時はTagから取得
                holder = (ChalkStampFragment.ViewHolder)convertView.getTag();
            }

            // The listener is set on every call, not only when the cell is created, because a
            // recycled cell now stands for a different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id", getItem(position).get("id"));
                    intent.putExtra("path", getItem(position).get("image"));
                    // Returns the choice through the target fragment's onActivityResult with its
                    // request code, RESULT_OK and extras "id" and "path". The caller must set a
                    // target fragment before showing this one.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    // Removes itself with a transaction rather than popping the back stack.
                    getFragmentManager().beginTransaction().remove(mFlagment).commit();
                }
            });

            // セルのデータを設定
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(getItem(position).get("image")));

            return convertView;
        }
    }

    private class ViewHolder {
        ImageView imageView;
    }

    public ChalkStampFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param categoryArray Parameter 1.
     * @param stampMap      Parameter 2.
     * @return A new instance of fragment ChalkStampFragment.
     */
    public static ChalkStampFragment newInstance(ArrayList<HashMap<String, String>> categoryArray, HashMap<String, ArrayList<HashMap<String, String>>> stampMap) {
        ChalkStampFragment fragment = new ChalkStampFragment();
        Bundle args = new Bundle();
        // Both collections go into the Bundle as Serializable; ArrayList and HashMap of strings
        // qualify.
        args.putSerializable(categoryArrayP, categoryArray);
        args.putSerializable(stampMapP, stampMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // These are unchecked casts, so the types must match what newInstance stored.
            categoryArray = (ArrayList<HashMap<String, String>>) getArguments().getSerializable(categoryArrayP);
            stampMap = (HashMap<String, ArrayList<HashMap<String, String>>>) getArguments().getSerializable(stampMapP);
        }

        // 自分のfragment
        mFlagment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_stamp, container, false);

        Bundle args = getArguments();

        // The arguments are read again for each new view. This relies on the fragment having been
        // created through newInstance, since args is used directly.
        categoryArray = (ArrayList<HashMap<String, String>>)args.getSerializable(categoryArrayP);
        categoryAdapter = new CategoryAdapter();
        HorizontalGridView horizontalGridView = view.findViewById(R.id.categoryGridView);

        horizontalGridView.setAdapter(categoryAdapter);

        // With an empty category list, foreignKey keeps its previous value (null on first
        // creation).
        if (categoryArray.size() > 0) {
            foreignKey = categoryArray.get(0).get("foreign_key");
        }

        stampMap = (HashMap<String, ArrayList<HashMap<String, String>>>)args.getSerializable(stampMapP);
        stampAdapter = new StampAdapter(getActivity());
        GridView gridView = view.findViewById(R.id.stampGridView);
        gridView.setAdapter(stampAdapter);

        // 閉じるボタン
        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without a result; the target fragment receives no onActivityResult.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChalkChatListFragment.OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity's static field points here only while the fragment is resumed; onPause
        // clears it.
        MainActivity.chalkStampFragment = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.chalkStampFragment = null;
    }


    /**
     * Called from outside the fragment for up navigation; it has the same effect as the close
     * button.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }
}
