/*
 * Shows the assistant screen, whose image buttons either swap the fragment in R.id.content for
 * another screen, launch a game activity, or open a dialog for deleting talks. The ski map, board
 * and Vuli screens are pushed on the back stack under a name and get this fragment as their
 * target, while the delete path replaces the content with no back-stack entry. Between onResume
 * and onPause the fragment registers itself in MainActivity.chalkAssistantFragment and sets the
 * toolbar, bottom navigation and title. The host activity must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

//ChalkAssistant画面のクラス。

public class ChalkAssistantFragment extends Fragment {
    /**
     * Static and overwritten in every onCreate with the newest instance; the three navigation
     * handlers pass it as the target of the screen they open.
     */
    private static Fragment mFragment;
    private static Activity mActivity;

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so it is null outside that
     * span; onButtonPressed checks for that.
     */
    private OnFragmentInteractionListener mListener;//リスナークラス

    private ImageButton skiImageButton;
    private ImageButton boardImageButton;
    private ImageButton vuliImageButton;
    private ImageButton talkDeleteImageButton;
    private ImageButton game2ImageButton;

    public ChalkAssistantFragment() {
    }

    /**
     * The arguments bundle is empty, but attaching it means getArguments() is non-null in
     * onCreate.
     */
    public static ChalkAssistantFragment newInstance() {
        ChalkAssistantFragment fragment = new ChalkAssistantFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        mActivity=getActivity();
        mFragment=this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //画面レイアウトを取得
        View view = inflater.inflate(R.layout.fragment_chalk_assistant, container, false);

        //画面上のボタンオブジェクトの取得
        skiImageButton = view.findViewById(R.id.skiImageButton);

        //スキー場一覧ボタンオブジェクトにアクションリスナーを設定
        skiImageButton.setOnClickListener(new View.OnClickListener() {

            // Opens the ski map with both arguments null; the "SkiMap" back-stack entry lets back
            // or onSupportNavigateUp return to this screen.
            public void onClick(View view) {
                //スキーマップフラグメント作成
                Fragment fragment = SkiMapFragment.newInstance(null,null);
                //遷移元のフラグメントのインスタンスを渡す
                fragment.setTargetFragment(mFragment,0);
                //フラグメント遷移実行
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content,fragment);
                transaction.addToBackStack("SkiMap");
                transaction.commit();
            }
        });

        //掲示板ボタンオブジェクトの取得
        boardImageButton = view.findViewById(R.id.boardImageButton);

        //掲示板ボタンオブジェクトにアクションリスナーを設定
        boardImageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                //スレッドフラグメント作成
                Fragment fragment = OwnerThreadFragment.newInstance(9);
                //遷移元のフラグメントのインスタンスを渡す
                fragment.setTargetFragment(mFragment,0);
                //フラグメント遷移実行
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content,fragment);
                transaction.addToBackStack("OwnerThread");
                transaction.commit();
            }
        });

        //Vuliボタンオブジェクトの取得
        vuliImageButton = view.findViewById(R.id.vuliImageButton);

        //Vuliボタンオブジェクトにアクションリスナーを設定
        vuliImageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                //Vuliフラグメント作成
                Fragment fragment = ChalkVuliFragment.newInstance();
                //遷移元のフラグメントのインスタンスを渡す
                fragment.setTargetFragment(mFragment,0);
                //フラグメント遷移実行
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content,fragment);
                transaction.addToBackStack("ChalkVuli");
                transaction.commit();
            }
        });

        //ゲームボタンオブジェクトの取得
        game2ImageButton = view.findViewById(R.id.game2ImageButton);
        // The game and delete buttons are null-checked because findViewById returns null when the
        // inflated layout has no view with that id.
        if (game2ImageButton != null) {
            //ゲームボタンオブジェクトにアクションリスナーを設定
            game2ImageButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    //ゲームアクティビティを起動
                    Intent intent = new Intent(getActivity(), Game2Activity.class);
                    // The game starts at stage 1 and is launched for a result with request code 0.
                    intent.putExtra("nowStage", 1);
                    startActivityForResult(intent, 0);
                }
            });
        }

        //トーク一括削除ボタンオブジェクトの取得
        talkDeleteImageButton = view.findViewById(R.id.talkDeleteImageButton);
        if (talkDeleteImageButton != null) {
            //トーク一括削除ボタンオブジェクトにアクションリスナーを設定
            talkDeleteImageButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    //削除種別選択アラート表示
                    final String[] items = {"全てのトークを消去","トークを選んで消去"};

                    // Dialog items map to which == 0 for the first string and which == 1 for the
                    // second.
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                    dlgBuilder.setTitle("緊急消去");
                    dlgBuilder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both items open the list in delete mode; "全てのトークを消去" then asks to delete every talk.
                            if (which == 0 || which == 1) {
                                //個別選択削除
                                ChalkChatListFragment fragment = ChalkChatListFragment.newInstance(true);
                                // This path uses the activity's fragment manager and commits
                                // without addToBackStack, unlike the other buttons, so this
                                // replacement is not a back-stack entry.
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction
                                        .replace(R.id.content, fragment, "ChalkChatList")
                                        .commit();
                                if (which == 0) {
                                    // commit only schedules the replacement; running pending
                                    // transactions first takes the list fragment through its
                                    // lifecycle, so emergencyDeleteAll is called on a fragment
                                    // that is attached and has its view.
                                    fragmentManager.executePendingTransactions();
                                    fragment.emergencyDeleteAll();
                                }
                            }
                        }
                    });
                    // The handler is empty; the button just lets the dialog dismiss itself.
                    dlgBuilder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dlgBuilder.create().show();
                }
            });
        }

        return view;
    }

    //ButtonPressed
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Toolbarの表示
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // BottomNavigationViewの表示
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);

        // MainActivity.chalkAssistantFragment holds this fragment only while it is resumed,
        // because onPause sets it back to null; code reading it has to expect null.
        MainActivity.chalkAssistantFragment = this;
        getActivity().setTitle("アシスタント");
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity.chalkAssistantFragment = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host without the listener fail when the fragment attaches, not
        // later when onButtonPressed runs.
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

    //ActionBar戻る時の処理
    public void onSupportNavigateUp() {
        // Pops the top entry of this fragment's manager, returning to the screen that was pushed
        // before.
        getFragmentManager().popBackStack();
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
