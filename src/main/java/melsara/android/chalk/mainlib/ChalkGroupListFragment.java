/*
 * Shows the user's friends who are not yet in a chat, so they can be added to it; in group BCC
 * mode it also lists the users already authorized and lets them be removed. When the fragment is
 * created, it requests the authorized users for the chat. Their arrival through authRomLoaded
 * builds the filtered friend list and refreshes the adapter. A row click asks for confirmation,
 * then sends an invite, add or delete request. A success reply shows a dialog whose close button
 * pops this fragment off the back stack.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChalkGroupListFragment extends Fragment {

  /**
   * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads them
   * back.
   */
  private static final String ARG_GROUP_MODE= "groupMode";
  private static final String ARG_CHAT_USER = "chatUser";
  private static final String ARG_CHAT_ID = "chatId";
  /**
   * Holds this fragment so the anonymous listeners and request objects can pass it as the callback
   * target.
   */
  private Fragment mFragment;

  /**
   * Mode 0 groups a friend into the chat and mode 1 manages group BCC; other values leave the
   * title and request URL unset.
   */
  private int groupMode;
  /**
   * Current chat members, as Gson maps each holding an "AppUser" map with an "id"; filterAction
   * excludes them.
   */
  private ArrayList chatUser;
  private int chatId;

  /**
   * Friends left after filtering, backing list rows 1 to n.
   */
  private ArrayList filterFriendsData;
  /**
   * Users already authorized for group BCC; it stays null until authRomLoaded runs, and the
   * adapter treats null as an empty list.
   */
  private ArrayList authRomData;
  private ListView friendListView;
  private ExAdapter adapter;
  private ChalkData chalkData;
  /**
   * Downloaded icons keyed by the row position as a decimal string, so a redrawn row reuses its
   * bitmap instead of downloading it again.
   */
  private HashMap userImageCache;


  /**
   * Packs the arguments into a Bundle so they can be restored in onCreate when the fragment is
   * recreated; chatUser must be serializable.
   */
  public static ChalkGroupListFragment newInstance(int groupMode, ArrayList chatUser, int chatId) {
    ChalkGroupListFragment fragment = new ChalkGroupListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_GROUP_MODE, groupMode);
    args.putSerializable(ARG_CHAT_USER, chatUser);
    args.putInt(ARG_CHAT_ID, chatId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Registers this instance in MainActivity's static field while visible, hides the bottom
   * navigation and sets the title for the current mode.
   */
  @Override
  public void onResume() {
    super.onResume();
    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    MainActivity.getBotomNavigation().setVisibility(View.GONE);
    MainActivity.chalkGroupListFragment = this;
    if(groupMode==0)
      getActivity().setTitle("グループ化");
    else if(groupMode==1)
      getActivity().setTitle("グループBCC");
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clears the registration so MainActivity does not reach a paused fragment.
    MainActivity.chalkGroupListFragment = null;
  }

  public ChalkGroupListFragment() {
    mFragment = this;
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, groupMode and chatId keep their default of 0 and chatUser stays null.
    if (getArguments() != null) {
      groupMode = getArguments().getInt(ARG_GROUP_MODE);
      chatUser = (ArrayList)getArguments().getSerializable(ARG_CHAT_USER);
      chatId = getArguments().getInt(ARG_CHAT_ID);
    }
    // Takes MainActivity's shared data, which supplies the friend list and saves downloaded icons.
    chalkData = MainActivity.chalkData;
    userImageCache = new HashMap();
    // The request starts before onCreateView runs, but the callback uses the adapter, so the view
    // is expected to exist by the time the reply arrives.
    loadAuthRomData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view= inflater.inflate(R.layout.fragment_chalk_group_list, container, false);

    // In grouping mode the layout's title view is constrained to a height of 1, which effectively
    // hides it.
    if(groupMode==0) {
      ConstraintSet constraintSet = new ConstraintSet();
      ConstraintLayout constraintLayout=view.findViewById(R.id.mainLayout);
      TextView textView = view.findViewById(R.id.titleTextView);
      constraintSet.constrainHeight(textView.getId(), 1);
      constraintSet.applyTo(constraintLayout);
    }

    // Starts empty, so until the authorized list arrives getCount returns 1 and only the header
    // row shows.
    filterFriendsData = new ArrayList();
    adapter = new ExAdapter();
    friendListView = view.findViewById(R.id.chronicleListView);
    friendListView.setScrollingCacheEnabled(false);
    friendListView.setAdapter(adapter);

    return view;
  }

  /**
   * Forwards a URI to the host activity if one is attached.
   */
  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement the listener interface; otherwise attaching fails at once
    // with a RuntimeException.
    if (context instanceof OnFragmentInteractionListener) {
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

  /**
   * Rebuilds the list from scratch, keeping each friend whose AppUser id matches no chat member
   * and no authorized user. For example, with friends A, B and C, member A and authorized user C,
   * only B remains.
   */
  private void filterAction(){
    filterFriendsData = new ArrayList();
    for (Object f:(ArrayList)chalkData.getFriendsData()) {
      LinkedTreeMap friend = (LinkedTreeMap) f;
      LinkedTreeMap appUser = (LinkedTreeMap) friend.get("AppUser");
      String userId = (String) appUser.get("id");
      boolean isMatched = false;
      // Scans every member without breaking early, so a duplicate match changes nothing.
      for (Object m:chatUser) {
        LinkedTreeMap member = (LinkedTreeMap) m;
        LinkedTreeMap memberUser = (LinkedTreeMap) member.get("AppUser");
        if (userId.equals((String) memberUser.get("id"))) {
          isMatched = true;
        }
      }
      for (Object r:authRomData) {
        LinkedTreeMap rom = (LinkedTreeMap) r;
        LinkedTreeMap romUser = (LinkedTreeMap) rom.get("AppUser");
        if (userId.equals((String) romUser.get("id"))) {
          isMatched = true;
        }
      }
      // Friend order from chalkData is preserved in the filtered list.
      if (isMatched == false) {
        filterFriendsData.add(friend);
      }
    }
  }

  /**
   * Builds the request URL for the mode: grouping uses with_many when isWithMany is set and the
   * invite path otherwise, while BCC mode uses the add endpoint. The reply goes to inviteLoaded,
   * with the username passed along as the option for the message.
   */
  private void inviteAction(LinkedTreeMap user, boolean isWithMany) {
    String urlString=null;
    if(groupMode==0) {
      if(isWithMany==true)
        urlString = String.format("%schats/with_many.json?chat_id=%d&id=%s", MainActivity.chalkUrl, chatId, user.get("id"));
      else
        urlString = String.format("%schats/invite/%d/%s.json", MainActivity.chalkUrl, chatId, user.get("id"));
    }else if(groupMode==1){
      urlString = String.format("%srom_talkings/add.json?chat_id=%d&user_id=%s", MainActivity.chalkUrl, chatId, user.get("id"));
    }
    // The request object is given this fragment and the name of the public handler that receives
    // the JSON reply.
    Connect3Class cc = new Connect3Class(urlString, mFragment, "inviteLoaded");
    cc.inputCookie=true;
    cc.contentType="application/json";
    cc.outputClass=JSONObject.class;
    cc.userAgent =MainActivity.getUserAgent();
    cc.option=user.get("username");
    cc.request();
  }

  /**
   * Shows a confirmation only when "success" is true. A false value shows nothing, and a missing
   * key raises JSONException, which is swallowed.
   */
  public void inviteLoaded(JSONObject json, Object option){
    try {
      if(json.getBoolean("success")==true){
        String message=null;
        if(groupMode==0)
          message=String.format("%sさんをグループ化しました", option);
        else if(groupMode==1)
          message=String.format("%sさんをグループBCCしました", option);
        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(
            getActivity());
        alertDialogBuilder.setTitle(message);
        alertDialogBuilder.setNegativeButton("閉じる",new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Closing the dialog leaves this screen by popping the back stack.
            getFragmentManager().popBackStack();
          }
        });
        alertDialogBuilder.create().show();
      }
    } catch (JSONException e) {
    };
  }

  /**
   * Removes a user from group BCC for this chat; deleteLoaded receives the reply, with the
   * username passed along for the message.
   */
  private void deleteAction(LinkedTreeMap user) {
    String urlString = String.format("%srom_talkings/delete.json?chat_id=%d&user_id=%s", MainActivity.chalkUrl, chatId, user.get("id"));
    Connect3Class cc = new Connect3Class(urlString, mFragment, "deleteLoaded");
    cc.inputCookie=true;
    cc.contentType="application/json";
    cc.outputClass=JSONObject.class;
    cc.userAgent =MainActivity.getUserAgent();
    cc.option=user.get("username");
    cc.request();
  }

  /**
   * Follows the same rules as inviteLoaded: a dialog appears only on a true "success", and closing
   * it pops the back stack.
   */
  public void deleteLoaded(JSONObject json, Object option){
    try {
      if(json.getBoolean("success")==true){
        String message=String.format("%sさんをグループBCCから削除しました", option);
        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(
            getActivity());
        alertDialogBuilder.setTitle(message);
        alertDialogBuilder.setNegativeButton("閉じる",new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            getFragmentManager().popBackStack();
          }
        });
        alertDialogBuilder.create().show();
      }
    } catch (JSONException e) {
    };
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity.
   */
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }

  private OnFragmentInteractionListener mListener;

  /**
   * Lays out row 0 as a header, rows 1 to n as filtered friends, row n+1 as a second header and
   * the remaining rows as authorized users. For example, in mode 1 with 3 friends and 2 authorized
   * users there are 7 rows, and row 5 maps to authorized index 5-3-2=0.
   */
  private class ExAdapter extends BaseAdapter {
    /**
     * The second section appears only in mode 1 with a non-empty authorized list; otherwise the
     * count is the friends plus one header.
     */
    @Override
    public int getCount() {
      // リストアイテム数を返す
      if(authRomData!=null && authRomData.size()>0 && groupMode==1)
        return filterFriendsData.size()+authRomData.size()+2;
      else
        return filterFriendsData.size()+1;
    }

    /**
     * Returns null for both header rows.
     */
    @Override
    public LinkedTreeMap getItem(int position) {
      LinkedTreeMap dic =null;
      if(position>0 && position<filterFriendsData.size()+1)
        dic = (LinkedTreeMap)filterFriendsData.get(position-1);
      else if(position>filterFriendsData.size()+1)
        dic = (LinkedTreeMap)authRomData.get(position-filterFriendsData.size()-2);
      return dic;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Inflates a fresh view for every call instead of reusing convertView, picking a header or
     * list-item layout by position. It then attaches a click handler and fills in the name and
     * icon.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // リストアイテム領域に入れるビューを返す
      LayoutInflater layoutInflater =
              (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = null;
      if(position==0) {
        CommonClass.log("chalk_group_header_item1");
        view = layoutInflater.inflate(R.layout.chalk_group_header_item, null);
      }else if(position<filterFriendsData.size()+1) {
        CommonClass.log("chalk_simple_list_item1");
        view = layoutInflater.inflate(R.layout.chalk_simple_list_item, null);
      }else if(position==filterFriendsData.size()+1){
        CommonClass.log("chalk_group_header_item2");
        view = layoutInflater.inflate(R.layout.chalk_group_header_item, null);
      }else{
        CommonClass.log("chalk_simple_list_item2");
        view = layoutInflater.inflate(R.layout.chalk_simple_list_item, null);
      }

      // Same position mapping as getItem; it is null for header rows, which never read it.
      final LinkedTreeMap dic = (position>0 && position<filterFriendsData.size()+1) ? (LinkedTreeMap)filterFriendsData.get(position-1) :
      		(position>filterFriendsData.size()+1) ? (LinkedTreeMap)authRomData.get(position-filterFriendsData.size()-2) : null;

      view.setOnClickListener (new View.OnClickListener() {
        @Override
        public void onClick( View v) {
          if(groupMode==0) {
            // Mode 0 has only the first section, so any row after the header is a friend.
            if (position > 0) {
              final LinkedTreeMap dic = (LinkedTreeMap) filterFriendsData.get(position - 1);
              String message = String.format("%sさんをグループ化しますか？", ((LinkedTreeMap) dic.get("AppUser")).get("username"));
              AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
              builder.setTitle(message);
              builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              });
              builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  inviteAction((LinkedTreeMap) dic.get("AppUser"), true);
                }
              });
              builder.create().show();
            }
          }else if(groupMode==1){
            // In mode 1 the friend rows lead to an add confirmation and the rows after the second
            // header lead to a delete confirmation; taps on either header do nothing.
            if (position > 0 && position < filterFriendsData.size()+1) {
              final LinkedTreeMap dic = (LinkedTreeMap) filterFriendsData.get(position - 1);
              String message = String.format("%sさんをグループBCCしますか？", ((LinkedTreeMap) dic.get("AppUser")).get("username"));
              AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
              builder.setTitle(message);
              builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              });
              builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  inviteAction((LinkedTreeMap) dic.get("AppUser"), false);
                }
              });
              builder.create().show();
            }else if (position > filterFriendsData.size()+1) {
              final LinkedTreeMap dic = (LinkedTreeMap)authRomData.get(position-filterFriendsData.size()-2);
              String message = String.format("%sさんをグループBCCから削除しますか", ((LinkedTreeMap) dic.get("AppUser")).get("username"));
              AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
              builder.setTitle(message);
              builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              });
              builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  deleteAction((LinkedTreeMap) dic.get("AppUser"));
                }
              });
              builder.create().show();
            }
          }
        }
      });

      // The header text names the step: mode 1 shows "(1/2)" here, and the second header shows
      // "(2/2)".
      if(position==0){
        view.setBackgroundColor(Color.parseColor("#F7EDD4"));
        TextView titleTextView=view.findViewById(R.id.titleTextView);
        if(groupMode==0)
          titleTextView.setText("グループ化したいユーザ名を選んでください");
        else
          titleTextView.setText("(1/2)グループBCCしたいユーザ名を選んでください");
        titleTextView.setTextSize(14);
      }else if(position<filterFriendsData.size()+1){
        TextView titleTextView=view.findViewById(R.id.titleTextView);
        ImageView pictureImageView=view.findViewById(R.id.pictureImageView);
        String subject=(String)((LinkedTreeMap)dic.get("AppUser")).get("username");
        CommonClass.log("pos=%d user=%s", position, subject);
        titleTextView.setText(subject);
        // Uses the row position as the cache key, the same key BitmapGetTask stores under.
        String indexPath=String.format("%d", position);
        if(userImageCache.get(indexPath)!=null){
          pictureImageView.setImageBitmap((Bitmap) userImageCache.get(indexPath));
        }else {
          String defUrl = MainActivity.chalkUrl + "img/noimage_human.png";
          String urlString=null;
          ArrayList iconArray = (ArrayList) dic.get("Icon");
          // Uses the first icon's "thumbnail" path when it has "paths"; an empty icon list or
          // missing paths falls back to the default no-image URL.
          if (iconArray.size() > 0 && ((LinkedTreeMap) iconArray.get(0)).get("paths") != null) {
            LinkedTreeMap path = (LinkedTreeMap) ((LinkedTreeMap) iconArray.get(0)).get("paths");
            urlString = (String) path.get("thumbnail");
          } else {
            urlString = defUrl;
          }
          // The parameter order must be URL, cache key, then ImageView, matching how
          // doInBackground unpacks them.
          new BitmapGetTask().execute(urlString, indexPath, pictureImageView);
        }
      }else if(position==filterFriendsData.size()+1){
        view.setBackgroundColor(Color.parseColor("#F7EDD4"));
        TextView titleTextView=view.findViewById(R.id.titleTextView);
        titleTextView.setText("(2/2)グループBCCを削除したいユーザ名を選んでください");
        titleTextView.setTextSize(14);
      }else{
        // Authorized-user rows repeat the friend row logic for name and icon.
        TextView titleTextView=view.findViewById(R.id.titleTextView);
        ImageView pictureImageView=view.findViewById(R.id.pictureImageView);
        titleTextView.setText((String)((LinkedTreeMap)dic.get("AppUser")).get("username"));
        String indexPath=String.format("%d", position);
        if(userImageCache.get(indexPath)!=null){
          pictureImageView.setImageBitmap((Bitmap) userImageCache.get(indexPath));
        }else {
          String defUrl = MainActivity.chalkUrl + "img/noimage_human.png";
          String urlString=null;
          ArrayList iconArray = (ArrayList) dic.get("Icon");
          if (iconArray.size() > 0 && ((LinkedTreeMap) iconArray.get(0)).get("paths") != null) {
            LinkedTreeMap path = (LinkedTreeMap) ((LinkedTreeMap) iconArray.get(0)).get("paths");
            urlString = (String) path.get("thumbnail");
          } else {
            urlString = defUrl;
          }
          new BitmapGetTask().execute(urlString, indexPath, pictureImageView);
        }
      }

      return view;
    }
  }

  /**
   * Downloads one image on a background thread, then on the main thread saves it, shows it and
   * caches it.
   */
  public class BitmapGetTask extends AsyncTask<Object,Void,Bitmap> {
    String 		urlString;
    String 		indexPath;
    ImageView imageView;

    public BitmapGetTask(){}

    @Override
    protected Bitmap doInBackground(Object ... params) {
      try {
        urlString =(String) params[0];
        indexPath = (String) params[1];
        imageView = (ImageView) params[2];
        URL imageUrl = new URL(urlString);
        HttpURLConnection con =(HttpURLConnection)imageUrl.openConnection();
        con.setDoInput(true);
        con.connect();
        InputStream is = con.getInputStream();
        return BitmapFactory.decodeStream(is);

      } catch (IOException e) {
        // On an I/O failure it returns null, so onPostExecute leaves the row's image unchanged.
        return null;
      }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap){
      if(bitmap!=null) {
        // Saves under the URL's last path segment, starting with its slash: ".../a/b.png" gives
        // "/b.png".
        chalkData.profile_save(bitmap, urlString.substring(urlString.lastIndexOf("/")));
        imageView.setImageBitmap(bitmap);
        userImageCache.put(indexPath, bitmap);
      }
    }
  }

  /**
   * Fetches the users authorized for this chat; the reply is delivered as a JSONArray to
   * authRomLoaded.
   */
  private void loadAuthRomData() {
    String urlString=String.format("%srom_talkings/authorized/%d.json", MainActivity.chalkUrl, chatId);
    Connect3Class cc=new Connect3Class(urlString,mFragment,"authRomLoaded");
    cc.inputCookie=true;
    cc.contentType="application/json";
    cc.outputClass=JSONArray.class;
    cc.userAgent =MainActivity.getUserAgent();
    cc.request();
  }

  public void authRomLoaded(JSONArray jsonArray){
    Gson gson = new Gson();
    // Converts the JSON array back into Gson maps through its string form, so it matches the
    // map-based friend data that filterAction compares against.
    ArrayList result = gson.fromJson(jsonArray.toString(), ArrayList.class);
    authRomData = new ArrayList(result);
    // Filtering needs authRomData, so it must run after the assignment above and before the
    // adapter is refreshed.
    filterAction();
    adapter.notifyDataSetChanged();
  }

  /**
   * Handles the up button by popping this fragment off the back stack.
   */
  public void onSupportNavigateUp() {
    getFragmentManager().popBackStack();
  }
}
