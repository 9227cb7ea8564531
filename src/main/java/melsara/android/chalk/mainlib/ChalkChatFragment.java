/*
 * A chat screen whose behaviour depends on the mode argument. In the text modes it loads the
 * chat's messages from the server through Connect3Class into messagesLoaded and shows them with
 * ExAdapter. Text and stamps are posted through MainActivity.chalkData and appended locally at
 * once, and an AI reply is requested when the chat has the SYSTEM_AI member. In mode skyway,
 * meshView builds a Peer from the arguments, joins a mesh room once the Peer is open and feeds the
 * room's streams to RemoteViewAdapter; hangUp tears this down, from the hang-up button or from
 * onDestroyView. Two static fields carry shared state: activeChatFragment lets activeRecieve
 * reload the resumed chat, and meshChatFragment marks an open call.
 */
package melsara.android.chalk.mainlib;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONArray;

import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.OnCallback;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerCredential;
import io.skyway.Peer.PeerOption;
import io.skyway.Peer.Room;
import io.skyway.Peer.RoomOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The chat screen (tag "ChalkChat"): the chat's messages oldest first, text and stamp sending,
 * and an options menu opening the per-chat settings screens; in mode "skyway" the video call
 * screen instead.
 */
public class ChalkChatFragment extends Fragment {
    /**
     * Bundle keys shared by makeInstance and onCreate.
     */
    private static final String ARG_CHAT_ID = "chatId";
    private static final String ARG_GAME = "game";
    private static final String ARG_GAME_ROOM = "gameRoom";
    private static final String ARG_MY_ID = "myId";
    private static final String ARG_MEMOS = "memos";
    private static final String ARG_SYSTEM_CHALK = "isSystemChalk";
    private static final String ARG_MY_NAME = "myName";
    // "normal", "kwi", "t119" or "skyway"
    private static final String ARG_MODE = "mode";
    /**
     * User id of the AI member; isAiChat looks for it among the members, and the send handler
     * passes it to getOpenAi_byMessages.
     */
    private static final String SYSTEM_AI = "00000000-0000-0000-0000-SYSTEM_AI";
    /**
     * Request codes given to the stamp picker and the translation settings screen.
     */
    private static final int ChalkStampCode = 1001;
    private static final int ChalkTranslationCode = 1002;
    /**
     * Only http, https and skyway URLs become links. The \S+ part runs up to the next whitespace,
     * so text placed right after a URL with no space becomes part of the link.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("(https?|skyway)://\\S+");

    // Set while a video call screen is open.
    public static ChalkChatFragment meshChatFragment;
    // The chat screen currently resumed, for activeRecieve.
    private static ChalkChatFragment activeChatFragment;

    private int chatId;
    private String myId;
    private String myName;
    private String mode;
    private boolean memos;

    /**
     * Messages in display order, as Gson maps. messagesLoaded replaces the list, addMyMessage
     * appends to it, and ExAdapter reads it directly.
     */
    private ArrayList<LinkedTreeMap> messages = new ArrayList<>();
    private ListView listView;
    private ExAdapter adapter;
    private EditText messageEditText;

    // The video call: my Peer, my camera stream, the room and the other members' streams.
    private Peer peer;
    /**
     * null when getUserMedia gives no stream; joinRoom and hangUp both accept that.
     */
    private MediaStream localStream;
    /**
     * Set only after a successful joinRoom, so it is null before the Peer opens.
     */
    private Room room;
    private RemoteViewAdapter remoteViewAdapter;

    public ChalkChatFragment() {
        // Required empty public constructor
    }

    /**
     * Every mode is built here so all screens share one argument layout; skywayInstance adds its
     * extra keys to the same Bundle.
     */
    private static ChalkChatFragment makeInstance(String mode, int chatId, boolean game, String gameRoom, String myId, boolean memos, boolean isSystemChalk, String myName) {
        ChalkChatFragment fragment = new ChalkChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        args.putInt(ARG_CHAT_ID, chatId);
        args.putBoolean(ARG_GAME, game);
        args.putString(ARG_GAME_ROOM, gameRoom);
        args.putString(ARG_MY_ID, myId);
        args.putBoolean(ARG_MEMOS, memos);
        args.putBoolean(ARG_SYSTEM_CHALK, isSystemChalk);
        args.putString(ARG_MY_NAME, myName);
        fragment.setArguments(args);
        return fragment;
    }

    public static ChalkChatFragment newInstance(int chatId, boolean game, String gameRoom, String myId, boolean memos, boolean isSystemChalk, String myName) {
        return makeInstance("normal", chatId, game, gameRoom, myId, memos, isSystemChalk, myName);
    }

    public static ChalkChatFragment kwiInstance(int chatId, boolean game, String gameRoom, String myId, boolean memos, boolean isSystemChalk, String myName) {
        return makeInstance("kwi", chatId, game, gameRoom, myId, memos, isSystemChalk, myName);
    }

    public static ChalkChatFragment t119Instance(int chatId, boolean game, String gameRoom, String myId, boolean memos, boolean isSystemChalk, String myName) {
        return makeInstance("t119", chatId, game, gameRoom, myId, memos, isSystemChalk, myName);
    }

    /**
     * The video call screen of the chat: joins the room roomName with a Peer made from the call
     * values (appId, key, token), shows my camera and the other members' streams.
     */
    public static ChalkChatFragment skywayInstance(int chatId, String myId, String myName, String kind, String roomName, String appId, String key, String token) {
        // Call screens never set game or memos; the extra call values are read back only in
        // meshView.
        ChalkChatFragment fragment = makeInstance("skyway", chatId, false, null, myId, false, false, myName);
        Bundle args = fragment.getArguments();
        args.putString("kind", kind);
        args.putString("roomName", roomName);
        args.putString("appId", appId);
        args.putString("key", key);
        args.putString("token", token);
        return fragment;
    }

    /**
     * Called on a push (possibly off the main thread): reloads the open chat screen if it shows
     * that chat.
     */
    public static void activeRecieve(int chatId, boolean read) {
        // Posting to the main looper runs the check and the reload on the UI thread, where
        // reloadAction can touch the views. activeChatFragment is read when the post runs, not
        // when the push arrives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ChalkChatFragment fragment = activeChatFragment;
                // Only a resumed, non-call screen showing the same chat id reloads; the push is
                // ignored otherwise.
                if (fragment != null && fragment.chatId == chatId) fragment.reloadAction();
            }
        });
    }

    /** A call push while this call is on: the caller is told in that chat that I am busy. */
    public void busy_check(String chatId, String peerId, String peerName) {
        // chatId arrives as a string and is parsed; a value that is not a number throws
        // NumberFormatException.
        MainActivity.chalkData.post_message(String.format("%sさん、ただいま通話中です。", peerName), 0, Integer.parseInt(chatId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, chatId stays 0 and mode stays null, which onCreateView treats as a
        // text chat.
        if (getArguments() != null) {
            chatId = getArguments().getInt(ARG_CHAT_ID);
            myId = getArguments().getString(ARG_MY_ID);
            myName = getArguments().getString(ARG_MY_NAME);
            mode = getArguments().getString(ARG_MODE);
            memos = getArguments().getBoolean(ARG_MEMOS);
        }
        // Opened from a server page link (ChalkWebFragment), no user is given: the signed-in user.
        LinkedTreeMap me = (LinkedTreeMap) MainActivity.chalkData.getMeData().get("AppUser");
        // Filled in only when no user was passed; a given myId is kept.
        if (myId == null && me != null) {
            myId = (String) me.get("id");
            myName = (String) me.get("username");
        }
        // Needed before onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The bottom navigation is hidden here; the other screens show it again in their onResume.
        MainActivity.getBotomNavigation().setVisibility(View.GONE);
        // Call screens are left out, so a push reload never reaches the call view, which has no
        // message list.
        if (!"skyway".equals(mode)) activeChatFragment = this;
        getActivity().setTitle(makeTitle());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared only while it still points to this screen, so a late pause of an older screen
        // doesn't unset a newer one.
        if (activeChatFragment == this) activeChatFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Call mode builds its own view and skips the message list, so adapter and listView stay
        // null in that mode.
        if ("skyway".equals(mode)) return meshView(inflater, container);
        View view = inflater.inflate(R.layout.fragment_chalk_chat, container, false);
        adapter = new ExAdapter();
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        messageEditText = view.findViewById(R.id.messageEditText);

        ((Button) view.findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                // Text that is only whitespace is ignored; text that is sent keeps its own spaces.
                if (text.trim().length() == 0) return;
                MainActivity.chalkData.post_message(text, 0, chatId);
                // Shown at once, without waiting for a reload; the next server load replaces the
                // local copy.
                addMyMessage(text, 0);
                messageEditText.setText("");
                // The AI request gets the list that already holds the new message.
                if (isAiChat()) {
                    MainActivity.chalkData.getOpenAi_byMessages(messages, chatId, myId, SYSTEM_AI);
                }
            }
        });

        ((Button) view.findViewById(R.id.stampButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker gets the stamp categories and map; its pick comes back through
                // onActivityResult with ChalkStampCode.
                ChalkStampFragment fragment = ChalkStampFragment.newInstance(MainActivity.stampData.categoryArray, MainActivity.stampData.stampMap);
                fragment.setTargetFragment(ChalkChatFragment.this, ChalkStampCode);
                // Added over the chat: the picker removes itself after a pick.
                getFragmentManager().beginTransaction()
                        .add(R.id.content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        reloadAction();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a stamp pick that carries an id is handled, and any other result is ignored here.
        // The id is a string in the intent, and parseInt throws if it is not a number.
        if (requestCode == ChalkStampCode && data != null && data.getStringExtra("id") != null) {
            int stampId = Integer.parseInt(data.getStringExtra("id"));
            MainActivity.chalkData.post_message(null, stampId, chatId);
            addMyMessage(null, stampId);
            // The picker removes itself but leaves its back-stack entry; drop that entry here.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The call screen adds no options menu entries.
        if (!"skyway".equals(mode)) inflater.inflate(R.menu.menu_chalk_chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment fragment;
        // ChalkGroupListFragment gets 0 for group_item and 1 for group_bcc_item; both get the
        // current member list.
        if (id == R.id.group_item) {
            fragment = ChalkGroupListFragment.newInstance(0, chatMembers(), chatId);
        } else if (id == R.id.group_bcc_item) {
            fragment = ChalkGroupListFragment.newInstance(1, chatMembers(), chatId);
        } else if (id == R.id.cycle_item) {
            fragment = ChalkCycleListFragment.newInstance(chatId, myId, myName, "定期メッセージ");
        } else if (id == R.id.position_item) {
            fragment = ChalkPositionListFragment.newInstance(chatId, myId, myName);
        } else if (id == R.id.translation_item) {
            fragment = ChalkTranslationSettingFragment.newInstance(chatId, myName);
            // The translation screen is the only one here that gets this fragment as target, with
            // ChalkTranslationCode.
            fragment.setTargetFragment(this, ChalkTranslationCode);
        } else if (id == R.id.thread_item) {
            fragment = ChalkThreadFragment.newInstance(chatId);
        } else if (id == R.id.timeline_item) {
            fragment = ChalkBoardReadFragment.newInstance();
        } else if (id == R.id.schedule_item) {
            fragment = ChalkScheduleParamFragment.newInstance();
        } else if (id == R.id.weather_item) {
            fragment = ChalkWeatherParamFragment.newInstance();
        } else {
            // Any other item, Up included, gets the default handling and its result.
            return super.onOptionsItemSelected(item);
        }
        // Each chosen screen replaces the chat and is added to the back stack, so Back returns to
        // the chat.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        return true;
    }

    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any call when the view goes away, Back included; in text mode hangUp returns at
        // once because peer is null.
        hangUp();
    }

    /**
     * The video call screen: the other members' streams in the grid, my camera in the Canvas below
     * and the hang-up button. The room is joined once the Peer is open.
     */
    private View meshView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_chalk_mesh_chat, container, false);
        MainActivity.skyway_recieve_stop();
        PeerOption option = new PeerOption();
        option.appId = getArguments().getString("appId");
        option.key = getArguments().getString("key");
        option.credential = new PeerCredential();
        option.credential.token = getArguments().getString("token");
        // The Peer id is my user id, which is why memberName can map the other members' peer ids
        // back to chat members.
        peer = new Peer(getActivity(), myId, option);
        // Marks an open call until hangUp clears it.
        meshChatFragment = this;

        // null without a camera: then the others only get my room presence
        localStream = peer.getUserMedia(new MediaConstraints());
        // The local Canvas only renders when a camera stream exists.
        if (localStream != null) localStream.addVideoRenderer((Canvas) view.findViewById(R.id.localCanvas), 0);
        remoteViewAdapter = new RemoteViewAdapter(getActivity());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Each remote tile is half the screen width wide and two thirds of the width high: on a
        // 1080 px wide screen, 540 x 720.
        remoteViewAdapter.setFrameSize(new Size(metrics.widthPixels / 2, metrics.widthPixels * 2 / 3));
        ((GridView) view.findViewById(R.id.remoteGridView)).setAdapter(remoteViewAdapter);

        final String roomName = getArguments().getString("roomName");
        // joinRoom needs an open Peer, so it waits for OPEN. The room name is read now because the
        // callback can run later.
        peer.on(Peer.PeerEventEnum.OPEN, new OnCallback() {
            public void onCallback(Object peerId) {
                joinRoom(roomName);
            }
        });
        view.findViewById(R.id.hangUpButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // hangUp runs first so the call is torn down before the screen is popped; the
                // later onDestroyView call then returns because peer is null.
                hangUp();
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    private void joinRoom(String roomName) {
        if (peer == null) return;  // hung up before the Peer opened
        RoomOption option = new RoomOption();
        option.mode = RoomOption.RoomModeEnum.MESH;
        option.stream = localStream;
        room = peer.joinRoom(roomName, option);
        // If joining fails, no listeners are added.
        if (room == null) return;
        room.on(Room.RoomEventEnum.STREAM, new OnCallback() {
            public void onCallback(Object stream) {
                // Each new stream is shown under the member's name for its peer id.
                remoteViewAdapter.add((MediaStream) stream, memberName(((MediaStream) stream).getPeerId()));
            }
        });
        room.on(Room.RoomEventEnum.REMOVE_STREAM, new OnCallback() {
            public void onCallback(Object stream) {
                // REMOVE_STREAM removes a tile by stream and PEER_LEAVE by peer id, so the tile
                // goes away on either event.
                remoteViewAdapter.remove((MediaStream) stream);
            }
        });
        room.on(Room.RoomEventEnum.PEER_LEAVE, new OnCallback() {
            public void onCallback(Object peerId) {
                remoteViewAdapter.remove((String) peerId);
            }
        });
    }

    /** Leaves the room, closes the streams and destroys the Peer. */
    private void hangUp() {
        // Does nothing when no call is on or it was already hung up, so it can safely run more
        // than once.
        if (peer == null) return;
        MainActivity.skyway_recieve_stop();  // a call push during the call started the ring
        // Cleared only when this screen is the marked call.
        if (meshChatFragment == this) meshChatFragment = null;
        remoteViewAdapter.removeAllRenderers();
        if (room != null) room.close();
        if (localStream != null) localStream.close();
        // peer is set to null last, so an OPEN that arrives afterwards reaches joinRoom, finds no
        // Peer and does nothing.
        peer.destroy();
        peer = null;
    }

    /** The chat member's name for a peer id (a user id), or the id. */
    private String memberName(String peerId) {
        // Each member is a map holding an AppUser map; a peer id that matches no member is shown
        // as the id itself.
        for (Object m : chatMembers()) {
            LinkedTreeMap user = (LinkedTreeMap) ((LinkedTreeMap) m).get("AppUser");
            if (peerId.equals(user.get("id"))) return (String) user.get("username");
        }
        return peerId;
    }

    private void reloadAction() {
        // Example: with chatId 7 the URL is chalkUrl followed by talkings.json?chat_id=7; the
        // format adds no slash, so chalkUrl has to end with one.
        String urlString = String.format("%stalkings.json?chat_id=%d", MainActivity.chalkUrl, chatId);
        // The callback name matches messagesLoaded, the public method that takes a JSONArray.
        Connect3Class cc = new Connect3Class(urlString, this, "messagesLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONArray.class;
        cc.request();
    }

    /**
     * The server sends the messages oldest first. Gson gives LinkedTreeMaps with Double numbers.
     */
    public void messagesLoaded(JSONArray json) {
        // Converting through a string turns the JSONArray into Gson maps of the same kind that
        // addMyMessage builds.
        ArrayList list = new Gson().fromJson(json.toString(), ArrayList.class);
        if (list == null) return;
        messages.clear();
        // Replaces all rows, including messages that were added locally.
        for (Object m : list) messages.add((LinkedTreeMap) m);
        adapter.notifyDataSetChanged();
        // Scrolls to the last row, which is the newest message.
        listView.setSelection(adapter.getCount() - 1);
    }

    private void addMyMessage(String body, int stampId) {
        LinkedTreeMap<String, Object> user = new LinkedTreeMap<>();
        user.put("id", myId);
        user.put("username", myName);
        LinkedTreeMap<String, Object> message = new LinkedTreeMap<>();
        if (body != null) message.put("body", body);
        // Numbers are stored as Double, as Gson gives them, so ExAdapter reads local and loaded
        // messages the same way.
        if (stampId > 0) message.put("stamp_id", (double) stampId);
        // created is in whole seconds: 1700000000123 ms becomes 1700000000.
        message.put("created", (double) (System.currentTimeMillis() / 1000));
        message.put("user", user);
        messages.add(message);
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    /** This chat's entry in ChalkData's chats (ids are JSON strings), or null. */
    private LinkedTreeMap findChat() {
        ArrayList chats = MainActivity.chalkData.getChatsData();
        if (chats == null) return null;
        for (Object c : chats) {
            // Chat ids are compared as strings: chatId 7 matches an id of "7" but not a Double
            // 7.0.
            if (String.valueOf(chatId).equals(((LinkedTreeMap) c).get("id"))) return (LinkedTreeMap) c;
        }
        return null;
    }

    private ArrayList chatMembers() {
        LinkedTreeMap chat = findChat();
        // Returns an empty list when the chat isn't loaded or has no members, so callers can loop
        // over it without null checks.
        if (chat == null || chat.get("Member") == null) return new ArrayList();
        return (ArrayList) chat.get("Member");
    }

    private boolean isAiChat() {
        for (Object m : chatMembers()) {
            // Every member is expected to carry an AppUser map here.
            if (SYSTEM_AI.equals(((LinkedTreeMap) ((LinkedTreeMap) m).get("AppUser")).get("id"))) return true;
        }
        return false;
    }

    private String makeTitle() {
        String title = "";
        // The memo chat uses 自分 as its title instead of member names.
        if (memos) {
            title = "自分";
        } else {
            for (Object m : chatMembers()) {
                Object name = ((LinkedTreeMap) ((LinkedTreeMap) m).get("AppUser")).get("username");
                // Names are joined with commas: members A and B give A,B.
                title += (title.length() > 0 ? "," : "") + name;
            }
        }
        // With no members the title falls back to トーク; the mode suffix is added after that.
        if (title.length() == 0) title = "トーク";
        if ("kwi".equals(mode)) title += "（KWI）";
        if ("t119".equals(mode)) title += "（T119）";
        return title;
    }

    /** skyway://request?... starts the call; http(s) links open in the browser. */
    private void linkClick(Uri uri) {
        // A skyway link with any host other than request does nothing.
        if ("skyway".equals(uri.getScheme())) {
            if ("request".equals(uri.getHost())) {
                // The query supplies kind, room_name, app_id, key and token for the call screen.
                HashMap query = CommonClass.dictionaryFromQueryString(uri.toString(), 2);
                ChalkChatListFragment.lauch_chat_skyway(chatId, (String) query.get("kind"), (String) query.get("room_name"),
                        (String) query.get("app_id"), (String) query.get("key"), (String) query.get("token"));
            }
        } else {
            // http and https links are handed to another app through ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Binds messages to chalk_chat_item rows; one link handler is shared by all rows.
     */
    private class ExAdapter extends BaseAdapter {
        /**
         * Formats created as a local date and time to the minute.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分");
        private final MutableLinkMovementMethod linkMethod = new MutableLinkMovementMethod();

        ExAdapter() {
            linkMethod.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
                public void onUrlClick(TextView textView, Uri uri) {
                    linkClick(uri);
                }
            });
        }

        public int getCount() { return messages.size(); }

        public Object getItem(int position) { return messages.get(position); }

        public long getItemId(int position) { return position; }

        /**
         * Rows are recycled: the ViewHolder kept in the tag avoids repeated lookups, and every
         * view is set on each bind so nothing from an earlier message is left over.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.chalk_chat_item, parent, false);
                holder = new ViewHolder();
                holder.nameTextView = convertView.findViewById(R.id.nameTextView);
                holder.bodyTextView = convertView.findViewById(R.id.bodyTextView);
                holder.stampImageView = convertView.findViewById(R.id.stampImageView);
                holder.timeTextView = convertView.findViewById(R.id.timeTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LinkedTreeMap message = messages.get(position);
            LinkedTreeMap user = (LinkedTreeMap) message.get("user");
            // A message is mine in the memo chat or when its sender id equals myId; my rows are
            // aligned to the end, hide the name and use the green bubble.
            boolean mine = memos || (user != null && myId != null && myId.equals(user.get("id")));

            ((LinearLayout) convertView).setGravity(mine ? Gravity.END : Gravity.START);
            holder.nameTextView.setVisibility(mine ? View.GONE : View.VISIBLE);
            holder.nameTextView.setText(user != null ? String.valueOf(user.get("username")) : "");

            Object body = message.get("body");
            // A missing body and the string <null> both count as no body, so the text view is
            // hidden.
            if (body != null && !body.equals("<null>")) {
                holder.bodyTextView.setVisibility(View.VISIBLE);
                holder.bodyTextView.setBackgroundColor(mine ? 0xFFB8E986 : 0xFFE8E8E8);
                holder.bodyTextView.setText(String.valueOf(body));
                // LINK_PATTERN marks the links, and linkMethod sends taps on them to linkClick.
                Linkify.addLinks(holder.bodyTextView, LINK_PATTERN, null);
                holder.bodyTextView.setMovementMethod(linkMethod);
            } else {
                holder.bodyTextView.setVisibility(View.GONE);
            }

            String stampPath = stampPath(message.get("stamp_id"));
            holder.stampImageView.setVisibility(stampPath != null ? View.VISIBLE : View.GONE);
            // The stamp image is decoded from its file on every bind.
            holder.stampImageView.setImageBitmap(stampPath != null ? BitmapFactory.decodeFile(stampPath) : null);

            Object created = message.get("created");
            // created is in seconds, and multiplying by 1000 gives the milliseconds Date expects;
            // a created value that is not a Double shows an empty time.
            holder.timeTextView.setText(created instanceof Double ? sdf.format(new Date((long) ((Double) created * 1000))) : "");
            return convertView;
        }

        /** The local image of a stamp id (> 0) from MainActivity.stampData.stampMap, or null. */
        private String stampPath(Object stampId) {
            if (stampId == null || MainActivity.stampData == null || MainActivity.stampData.stampMap == null) return null;
            // Accepts a Double from Gson or a string: 12.0 and "12" both give id 12, which is
            // compared as "12" with each stamp's id.
            int id = (int) Double.parseDouble(stampId.toString());
            if (id <= 0) return null;
            // Searches every category's list and returns the first stamp with a matching id.
            for (ArrayList<HashMap<String, String>> stamps : MainActivity.stampData.stampMap.values()) {
                for (HashMap<String, String> stamp : stamps) {
                    if (String.valueOf(id).equals(stamp.get("id"))) return stamp.get("image");
                }
            }
            return null;
        }
    }

    /**
     * Holds the views of one row; it is stored in the row's tag.
     */
    private static class ViewHolder {
        TextView nameTextView;
        TextView bodyTextView;
        ImageView stampImageView;
        TextView timeTextView;
    }
}
