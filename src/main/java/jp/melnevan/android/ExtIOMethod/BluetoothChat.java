/*
 * Runs the main screen: a list of records (texts, links, files, pictures, folders, zips, saved
 * documents), a compose field with a title, and the Bluetooth send paths. onCreate prepares the
 * storage folders and the list, onStart asks for Bluetooth, and setupChat creates
 * BluetoothChatService with mHandler, which onResume then starts. Text leaves as 512-byte frames,
 * and their echo through MESSAGE_WRITE is rebuilt into a "sent" record; files go through
 * SendFileTask. A record's prefix image id is its type and picks its context actions, and a suffix
 * image marks it for send-all.
 */
package jp.melnevan.android.ExtIOMethod;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is the main Activity that displays the current chat session.
 */
public class BluetoothChat extends Activity implements FileSelectionDialog.OnFileSelectListener, FileSelectionDialog.OnDirSelectListener {

    /**
     * Stays null below API level 11, because the ad view is only looked up under that guard in
     * onCreate, so onResume, onPause and onDestroy test it before use.
     */
    private AdView mAdView = null;

    // Initial folder of the file selection dialog
    private String m_strInitialDir = "/";

    // Give folders and files name
    private String private_folder = new String("");
    /**
     * These folder paths are filled in onCreate only when external storage exists and is writable,
     * and each then ends with "/" so that a name can be appended directly; otherwise they stay
     * empty and the paths built from them have no folder part.
     */
    private String private_strage_folder = new String("");
    private String private_document_folder = new String("");
    /**
     * Carries a target path from a context-menu choice into the later dialog callbacks; it is also
     * reused as a scratch name for the default title after a read, and it is set back to "" when
     * an action finishes.
     */
    private String in_alart_file = new String("");
    private int in_alart_pos = -1;
    /**
     * The record to remove when a file delete is confirmed, kept as an object because the dialog
     * callback runs after onContextItemSelected has returned.
     */
    private MultiLineColList in_alart_object = null;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Array adapter for the List to hold record
    private ArrayAdapter<MultiLineColList> mStringItemsArrayAdapter = null;
    /**
     * Backing list handed to MultiColListAdapter, so the adapter and this list hold the same
     * entries; the clear-all button clears both.
     */
    private List<MultiLineColList> mStringItems = null;
    /**
     * Records are acted on only through the long-press context menu registered at the end of
     * onCreate; a plain tap does nothing.
     */
    private ListView mStringItemsView;

    // Title
    private TextView mTitle;

    // Input text
    private EditText mOutEditText;
    /**
     * Title field: its text becomes both the "Title:" line and the file name when saving, and it
     * is refilled from that line when a text file is read back.
     */
    private EditText mTitleEditText;
    private Button mSaveTextButton;

    // Menu
    private ImageView mMenuViewButton;
    private Menu mainMenu;

    // Clear
    private Button mClearButton;
    private Button mClearListButton;

    // Send buttons
    private Button mSendButton;
    /**
     * Wired in setupChat, so these two buttons have no listener until Bluetooth is on and the chat
     * service exists.
     */
    private Button mSendAllButton;
    // Copy From Clipboard
    private Button mCopyFromButton;

    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;

    // Receiving data
    private boolean series_received_flag = false;
    /**
     * Total text length from the header of the first frame of the echoed series; it caps how many
     * collected bytes become the sent text and is reset to 0 once that text is listed.
     */
    private int total_received_bytes = 0;
    /**
     * Payload bytes of every frame of a multi-frame series, gathered while series_received_flag is
     * true; it includes the zero padding of the last frame, which total_received_bytes trims away.
     */
    ArrayList<Byte> received_data = new ArrayList<Byte>();
    /**
     * Set by any change to the compose field and cleared after a save, clear or load. While it is
     * true, CONTEXT_MENU_READ_TEXT_FILE_ID asks before overwriting the field.
     */
    private boolean text_was_changed_flag = false;

    // Debugging
    private static final String TAG = "ExtIOMethod";
    /**
     * Gates the debug logging; being true, every guarded log call runs.
     */
    private static final boolean D = true;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * The values mHandler switches on: MESSAGE_WRITE carries an echoed outgoing frame,
     * MESSAGE_READ a whole received text, FILE_READ the bytes of a received file's full path, and
     * MESSAGE_DEVICE_NAME and MESSAGE_TOAST carry strings in the message data under DEVICE_NAME
     * and TOAST.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int FILE_READ = 6;
    public static final int FILE_ARRIVING = 7;

    // File Protocol Information
    public static final int SEND_HEADER_BYTES = 7; // Header Size
    /**
     * Every text frame is exactly 512 bytes: byte 0 is 1, bytes 1-2 the series number, bytes 3-6 a
     * length low byte first, then up to 505 payload bytes. A 1200-byte text goes out as three
     * frames with lengths 1200, 695 and 190.
     */
    public static final int SEND_DATA_BYTES = 512; // Data send unit

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Keys read from the Bundle of MESSAGE_DEVICE_NAME and MESSAGE_TOAST messages.
     */
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes matched in onActivityResult; the three must differ, since the gallery uses 0.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_GALLERY = 0;
    // context menu id
    private static final int CONTEXT_MENU_COPY_TO_CLIPBOARD_ID = 0;
    /**
     * Item ids that onCreateContextMenu adds and onContextItemSelected switches on, so every id
     * must stay distinct.
     */
    private static final int CONTEXT_MENU_COPY_TO_EDITOR_ID = 1;
    private static final int CONTEXT_MENU_DELETE_RECORD_ID = 2;
    private static final int CONTEXT_MENU_DELETE_ALL_RECORDS_ID = 3;
    private static final int CONTEXT_MENU_SEND_RECORD_ID = 4;
    private static final int CONTEXT_MENU_DELETE_FILE_ID = 5;
    private static final int CONTEXT_MENU_OPEN_LINK_ID = 6;
    private static final int CONTEXT_MENU_READ_TEXT_FILE_ID = 7;
    private static final int CONTEXT_MENU_OPEN_FILE_ID = 8;
    private static final int CONTEXT_MENU_ZIP_FOLDER_ID = 9;
    private static final int CONTEXT_MENU_ZIP_FILE_ID = 10;

    private WebView webView;

    // if the device don't have Bluetooth, this flag become false;
    private boolean there_is_bluetooth_on_device = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (D) {
            Log.e(TAG, "+++ ON CREATE +++");
        }

        // Ads are set up only from API level 11; the same test later decides whether mAdView is
        // looked up at all.
        if (Build.VERSION.SDK_INT > 10) {
            if (Build.VERSION.SDK_INT >= 11) {
                MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            }
        }

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature must come before setContentView, and the custom title layout can
        // only be set after it, as FEATURE_CUSTOM_TITLE requires.
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        // A null default adapter means the device has no Bluetooth; the flag then makes onStart,
        // the send-record menu item and the discoverable and mode menu items skip all adapter
        // work.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
            there_is_bluetooth_on_device = false;
        }

        // using path for SDcard
        File storageDir = Environment.getExternalStorageDirectory();
        // Only when the storage root exists and can be written are the app folders created and the
        // folder fields set.
        if (storageDir.exists()) {
            if (storageDir.canWrite()) {

                // private folder Open
                File privateDir = new File(storageDir.getAbsolutePath() + "/ExtIOMethod");
                // mkdir makes a single level and does nothing when the folder is there, so
                // ExtIOMethod has to be made before ReceivedData and Document inside it.
                privateDir.mkdir();
                private_folder = storageDir.getAbsolutePath() + "/ExtIOMethod/";
                // private storage folder Open
                File receivedDataDir = new File(storageDir.getAbsolutePath() + "/ExtIOMethod/ReceivedData");
                receivedDataDir.mkdir();
                private_strage_folder = storageDir.getAbsolutePath() + "/ExtIOMethod/ReceivedData/";
                // private document folder Open
                File documentDir = new File(storageDir.getAbsolutePath() + "/ExtIOMethod/Document");
                documentDir.mkdir();
                private_document_folder = storageDir.getAbsolutePath() + "/ExtIOMethod/Document/";

            }
        } else {
            /* SD card is not available. */
            Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
            // finish() does not return, so the rest of onCreate still runs before the activity
            // goes away.
            finish();
        }

        // Set up the custom title
        if (GetPrivateIni("MODE").compareToIgnoreCase("PC") == 0) {
            mTitle = (TextView) findViewById(R.id.title_left_text);
            mTitle.setText(R.string.app_name_pc);
        } else {
            mTitle = (TextView) findViewById(R.id.title_left_text);
            mTitle.setText(R.string.app_name_device);
        }

        // From here mTitle is the right-hand title text, which mHandler rewrites on each
        // connection state change, while the left side keeps the app name.
        mTitle = (TextView) findViewById(R.id.title_right_text);

        // File Browser
        m_strInitialDir = System.getenv("EXTERNAL_STORAGE");
        // Array adapter for the List to hold record
        mStringItems = new ArrayList<MultiLineColList>();
        // The adapter draws each MultiLineColList row from the multi_col_list_view layout and
        // shares mStringItems as its data.
        mStringItemsArrayAdapter = new MultiColListAdapter(this, R.layout.multi_col_list_view, mStringItems);
        mStringItemsView = (ListView) findViewById(R.id.list_view);
        mStringItemsView.setAdapter(mStringItemsArrayAdapter);
        mStringItemsView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

        });

        // Initialize the compose field with a listener for the return key
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mOutEditText.setHorizontallyScrolling(false);
        // mWriteListener turns an Enter key-up into a newline instead of any send action.
        mOutEditText.setOnEditorActionListener(mWriteListener);
        // The watcher also fires on setText, append and clear done by code, so every path that
        // fills or empties the field has to reset the flag after that work.
        mOutEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // tell record was changed
                text_was_changed_flag = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Initialize the save button with a listener to save the text to a file
        mTitleEditText = (EditText) findViewById(R.id.edit_title);

        // Saves the compose text as a UTF-8 file in a per-day folder under Document and lists it
        // as an ico_my_document record.
        mSaveTextButton = (Button) findViewById(R.id.button_savetext);
        mSaveTextButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Save the Message to a file
                // Get the text title
                TextView view = (TextView) findViewById(R.id.edit_title);
                // The body comes from the compose field, while the local view above is the title
                // field.
                String message = mOutEditText.getText().toString();
                String filename = view.getText().toString();
                String orgfilename = filename;
                // With an empty body nothing is saved and both fields keep their text.
                if (message.length() != 0) {
                    // No title: use the default new text name
                    if (filename.length() == 0) {
                        filename = getString(R.string.new_text);
                        orgfilename = filename;
                    }
                    // Add the file title to the text record.
                    String Title = new String("Title:" + filename + "\n");
                    // The first line "Title:<name>" is what CONTEXT_MENU_READ_TEXT_FILE_ID reads back
                    // into the title field.
                    message = new String(Title + message);

                    // 1.Replace the invalid character to permitted name
                    filename = ReplaceInvalidCharForFilename(filename);
                    // Logged after the invalid characters are replaced.
                    Log.e(TAG, filename);

                    // 2.Save the Message to a file
                    if (message.length() != 0) {

                        // 2-1.Prepare the folder name by date
                        Date date = new Date();
                        // The day folder is named with an eight-digit year, month and day, so each
                        // day's saves share one folder.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        String folder = private_document_folder + sdf.format(date);
                        File dayDir = new File(folder);
                        // Relies on the Document folder from onCreate; mkdir does nothing when the
                        // day folder already exists.
                        dayDir.mkdir();

                        // 2-2.Prepare the file name, Overwrite check
                        String org_name = filename;
                        int filecount = 1;
                        // Finds the first free name: with memo.txt taken it tries memo(1), then
                        // memo(2); the suffix is always built on org_name, so it never piles up as
                        // memo(1)(2).
                        while (true) {
                            File fileD = new File(folder + "/" + filename + ".txt");
                            if (fileD.exists()) {
                                // File Exist
                                filename = org_name + "(" + String.valueOf(filecount) + ")";
                                filecount++;
                            } else {
                                // New File
                                break;
                            }
                        }
                        // The full path with ".txt" added, later stored as text 1 of the new
                        // record.
                        String filepath = folder + "/" + filename + ".txt";
                        // 2-3.File Save
                        try {
                            // Written as UTF-8, the encoding the readers in
                            // CONTEXT_MENU_READ_TEXT_FILE_ID use.
                            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath, false), "UTF-8"));
                            bw.write(message);
                            bw.close();
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                            // On any write failure the method returns before the record is added
                            // and before the fields are cleared, so the user's text stays.
                            return;
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                            return;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            return;
                        }
                        // Text 0 keeps the title as typed, before invalid characters were
                        // replaced, and text 1 is the full path; the record gets no suffix image,
                        // which send-all requires.
                        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(orgfilename, 16).addText(filepath, 11).prefixImage(R.drawable.ico_my_document));
                        mStringItemsArrayAdapter.notifyDataSetChanged();
                    }
                    // 3.Clear the Edittext window
                    mOutEditText.getEditableText().clear();
                    mTitleEditText.getEditableText().clear();
                    text_was_changed_flag = false;
                }
            }
        });

        // Initialize the onClick button for menu popup
        mMenuViewButton = (ImageView) findViewById(R.id.imagetitle_menuButton);
        mMenuViewButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The title image stands in for a menu key by opening the options menu in code.
                openOptionsMenu();
            }
        });

        // Initialize the clear button
        mClearButton = (Button) findViewById(R.id.button_clear);
        mClearButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // As with saving, the flag is reset after the clears, because each clear sets it
                // through the watcher.
                mOutEditText.getEditableText().clear();
                mTitleEditText.getEditableText().clear();
                text_was_changed_flag = false;
            }
        });

        // Initialize the clear all button
        mClearListButton = (Button) findViewById(R.id.clear_all);
        mClearListButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Acts only when there are records, so the toast appears only when something was
                // removed.
                if (mStringItemsArrayAdapter.getCount() != 0) {
                    mStringItems.clear();
                    mStringItemsArrayAdapter.clear();
                    mStringItemsArrayAdapter.notifyDataSetChanged();
                    Toast.makeText(getApplicationContext(), R.string.delete_all_record, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Initialize the copy data from paste board button
        mCopyFromButton = (Button) findViewById(R.id.button_cpyFrom);
        mCopyFromButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Uses the older text clipboard API; getText gives null for an empty clipboard,
                // which is mapped to "" so nothing changes.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                CharSequence clip = cm.getText();
                String message = clip == null ? "" : clip.toString();
                if (message.length() != 0) {
                    // setText fires the watcher and marks the text changed; setSelection puts the
                    // cursor after the pasted text.
                    mOutEditText.setText(message);
                    mOutEditText.setSelection(message.length());
                }
            }
        });

        if (Build.VERSION.SDK_INT > 10) {
            if (Build.VERSION.SDK_INT >= 11) {
                // Requests an ad under the same API level test used for initialising the ads
                // library.
                mAdView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }

        // Long-pressing a row now calls onCreateContextMenu with an AdapterContextMenuInfo that
        // holds the row position.
        registerForContextMenu(mStringItemsView);
        // Locks the screen to its orientation at start, so turning the device does not rotate the
        // layout.
        fixDisplayOrientation();
        // Keep the virtual keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onStart() {
        super.onStart();
        if (D) {
            Log.e(TAG, "++ ON START ++");
        }

        // Without a Bluetooth adapter the chat service is never created and every send path
        // reports not connected.
        if (there_is_bluetooth_on_device) {
            // If BT is not on, request that it be enabled.
            // setupChat() will then be called during onActivityResult
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer comes back to onActivityResult as REQUEST_ENABLE_BT, which calls
                // setupChat on success.
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                // Otherwise, setup the chat session
            } else {
                // The null check keeps later onStart calls from creating a second service.
                if (mChatService == null) {
                    setupChat();
                }
            }
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) {
            Log.e(TAG, "+ ON RESUME +");
        }

        // Paired with pause in onPause and destroy in onDestroy.
        if (mAdView != null) {
            mAdView.resume();
        }

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    /**
     * Reached either from onStart when Bluetooth is already on or from onActivityResult after the
     * user enables it; until then mChatService is null and the send buttons have no listeners.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");

        // Initialize the send button with a listener that for click events
        mSendButton = (Button) findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                TextView view = (TextView) findViewById(R.id.edit_text_out);
                String message = view.getText().toString();
                // Reads the compose field through its id and hands the whole text to sendMessage.
                sendMessage(message);
            }
        });

        // Initialize the send all button
        mSendAllButton = (Button) findViewById(R.id.send_all);
        mSendAllButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Send-all checks the connection here and again in sendFile().
                if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                    Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                } else {
                    sendFile();
                }
            }
        });

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    // Create popup menu when long click the List
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // The menu is rebuilt on each long press, and its items depend on the type of the pressed
        // record.
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because the context menu is registered only on the ListView.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

        // Get the selected item position at List
        if (D) {
            Log.d(TAG, "Selected position at List item is : " + info.position);
        }

        // The prefix image id stored in the record serves as its type.
        MultiLineColList selectedObject = mStringItemsArrayAdapter.getItem(info.position);
        int selectedItemType = selectedObject.getPrefixImageId();

        // Get the selected item type
        if (D) {
            Log.d(TAG, "Text count at List item is : " + String.valueOf(selectedItemType));
        }

        // add common contents
        if (Build.VERSION.SDK_INT < 14) {
            // The header title is set only below API level 14.
            menu.setHeaderTitle(R.string.cnt_cnt_title);
        }
        // Each branch offers only actions onContextItemSelected can build a path for. For file
        // types text 0 is the name and text 1 its folder ending in "/"; ico_my_document holds a
        // title and the full path; ico_text_data and ico_weblink hold the text itself in text 1.
        if (selectedItemType == R.drawable.ico_text_data) {
            menu.add(0, CONTEXT_MENU_COPY_TO_CLIPBOARD_ID, 0, R.string.cnt_copy_to);
            menu.add(0, CONTEXT_MENU_COPY_TO_EDITOR_ID, 0, R.string.cnt_copy_to_editor);
            menu.add(0, CONTEXT_MENU_ZIP_FILE_ID, 0, R.string.cnt_file_to_zip);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
        }
        // Files to send
        else if (selectedItemType == R.drawable.ico_sending_files) {
            menu.add(0, CONTEXT_MENU_OPEN_FILE_ID, 0, R.string.cnt_open_file);
            menu.add(0, CONTEXT_MENU_SEND_RECORD_ID, 0, R.string.cnt_send_selected_record);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
            menu.add(0, CONTEXT_MENU_DELETE_FILE_ID, 0, R.string.cnt_delete_selected_file);

        }
        // Picture file
        else if (selectedItemType == R.drawable.ico_picture_file) {
            menu.add(0, CONTEXT_MENU_OPEN_FILE_ID, 0, R.string.cnt_open_file);
            menu.add(0, CONTEXT_MENU_ZIP_FILE_ID, 0, R.string.cnt_file_to_zip);
            menu.add(0, CONTEXT_MENU_SEND_RECORD_ID, 0, R.string.cnt_send_selected_record);
            menu.add(0, CONTEXT_MENU_DELETE_FILE_ID, 0, R.string.cnt_delete_selected_file);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
        }
        // Text file
        else if (selectedItemType == R.drawable.ico_txt_file) {
            // Text-file records store the name without ".txt", so each action puts that extension
            // back when it builds the path.
            menu.add(0, CONTEXT_MENU_OPEN_FILE_ID, 0, R.string.cnt_open_file);
            menu.add(0, CONTEXT_MENU_ZIP_FILE_ID, 0, R.string.cnt_file_to_zip);
            menu.add(0, CONTEXT_MENU_SEND_RECORD_ID, 0, R.string.cnt_send_selected_record);
            menu.add(0, CONTEXT_MENU_READ_TEXT_FILE_ID, 0, R.string.cnt_read_txt_file);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
            menu.add(0, CONTEXT_MENU_DELETE_FILE_ID, 0, R.string.cnt_delete_selected_file);
        }
        // My document (Real files in mydocument folder)
        else if (selectedItemType == R.drawable.ico_my_document) {
            // Saved documents get the same actions as text files, but their path is text 1 alone.
            menu.add(0, CONTEXT_MENU_OPEN_FILE_ID, 0, R.string.cnt_open_file);
            menu.add(0, CONTEXT_MENU_ZIP_FILE_ID, 0, R.string.cnt_file_to_zip);
            menu.add(0, CONTEXT_MENU_SEND_RECORD_ID, 0, R.string.cnt_send_selected_record);
            menu.add(0, CONTEXT_MENU_READ_TEXT_FILE_ID, 0, R.string.cnt_read_txt_file);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
            menu.add(0, CONTEXT_MENU_DELETE_FILE_ID, 0, R.string.cnt_delete_selected_file);
            // Web link
        } else if (selectedItemType == R.drawable.ico_weblink) {
            menu.add(0, CONTEXT_MENU_OPEN_LINK_ID, 0, R.string.cnt_open_link);
            menu.add(0, CONTEXT_MENU_COPY_TO_EDITOR_ID, 0, R.string.cnt_copy_to_editor);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
            // Received file data
        } else if (selectedItemType == R.drawable.ico_receive_file) {
            // Received files can only be opened or removed from the list or the disk.
            menu.add(0, CONTEXT_MENU_OPEN_FILE_ID, 0, R.string.cnt_open_file);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
            menu.add(0, CONTEXT_MENU_DELETE_FILE_ID, 0, R.string.cnt_delete_selected_file);
            // Folder
        } else if (selectedItemType == R.drawable.ico_folder) {
            // Folders come from onDirSelect and can only be zipped or removed from the list.
            menu.add(0, CONTEXT_MENU_ZIP_FOLDER_ID, 0, R.string.cnt_zip_folder);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
        } else if (selectedItemType == R.drawable.ico_zip) {
            // Zip records can be sent but not opened from this menu.
            menu.add(0, CONTEXT_MENU_SEND_RECORD_ID, 0, R.string.cnt_send_selected_record);
            menu.add(0, CONTEXT_MENU_DELETE_RECORD_ID, 0, R.string.cnt_delete_record);
            menu.add(0, CONTEXT_MENU_DELETE_FILE_ID, 0, R.string.cnt_delete_selected_file);
        }
    }

    // Process the popup menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position refers to the adapter at the moment of the long press.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        if (D) {
            Log.d(TAG, "Selected position: " + info.position);
        }

        MultiLineColList selectedObject = mStringItemsArrayAdapter.getItem(info.position);
        // Text 0 and text 1 mean different things per type, as set out in onCreateContextMenu.
        String selectedRecordText0 = selectedObject.getText(0);
        String selectedRecordText1 = selectedObject.getText(1);
        int selectedType = selectedObject.getPrefixImageId();

        if (D) {
            Log.d(TAG, "selectedRecord: " + selectedRecordText1);
        }

        // Process the Common part for all item
        switch (item.getItemId()) {
            // sub menu for copy to clipboard
            case CONTEXT_MENU_COPY_TO_CLIPBOARD_ID:
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Only a non-empty text 1 is copied, and only then is the toast shown.
                if (selectedRecordText1.length() > 0) {
                    cm.setText(selectedRecordText1);
                    Toast.makeText(getApplicationContext(), R.string.copy_to_cb, Toast.LENGTH_SHORT).show();
                }
                return true;

            // sub menu for copy record to the Edit window
            case CONTEXT_MENU_COPY_TO_EDITOR_ID:
                if (selectedRecordText1.length() > 0) {
                    mOutEditText.setText(selectedRecordText1);
                    mOutEditText.setSelection(selectedRecordText1.length());
                }
                return true;

            // sub menu for delete record
            case CONTEXT_MENU_DELETE_RECORD_ID:
                // Removes only the record; any file behind it stays on disk.
                mStringItemsArrayAdapter.remove(selectedObject);
                mStringItemsArrayAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), R.string.delete_selected_record, Toast.LENGTH_SHORT).show();
                return true;

            // sub menu for delete all record
            case CONTEXT_MENU_DELETE_ALL_RECORDS_ID:
                // Clears every record from the adapter.
                mStringItemsArrayAdapter.clear();
                mStringItemsArrayAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), R.string.delete_all_record, Toast.LENGTH_SHORT).show();
                return true;

            // sub menu for send selected record
            case CONTEXT_MENU_SEND_RECORD_ID:
                // Without Bluetooth the choice is consumed and nothing happens.
                if (!there_is_bluetooth_on_device) {
                    return true;
                }
                if (selectedRecordText0.length() > 0 && selectedRecordText1.length() > 0) {
                    // These types hold name and folder separately, so a picture "a.jpg" in "/x/y/"
                    // is sent as "/x/y/a.jpg"; the position lets sendFile drop the record once the
                    // send starts.
                    if (selectedType == R.drawable.ico_sending_files || selectedType == R.drawable.ico_picture_file || selectedType == R.drawable.ico_zip) {
                        sendFile(selectedRecordText0, selectedRecordText1, info.position);
                    } else if (selectedType == R.drawable.ico_my_document) {
                        File file = new File(selectedRecordText1);
                        // Text 1 holds the full path here, so the folder and the name are taken
                        // from it. Text 0 is the title, which may differ from the file name.
                        String parentDir = file.getParent() + "/";
                        String filename = file.getName();
                        sendFile(filename, parentDir, info.position);
                    } else if (selectedType == R.drawable.ico_txt_file) {
                        // A text-file record named "notes" is sent as "notes.txt" from its folder
                        // in text 1.
                        String filename = selectedRecordText0 + ".txt";
                        sendFile(filename, selectedRecordText1, info.position);
                    }
                }
                return true;

            // sub menu for delete part
            case CONTEXT_MENU_DELETE_FILE_ID:
                // Builds the disk path the same way per type; types not listed here leave
                // in_alart_file as it was.
                if (selectedRecordText0.length() > 0 && selectedRecordText1.length() > 0) {
                    if (selectedType == R.drawable.ico_sending_files || selectedType == R.drawable.ico_picture_file || selectedType == R.drawable.ico_zip || selectedType == R.drawable.ico_receive_file) {
                        in_alart_file = selectedRecordText1 + selectedRecordText0;
                        // get the Delete position
                        in_alart_pos = info.position;
                    } else if (selectedType == R.drawable.ico_my_document) {
                        in_alart_file = selectedRecordText1;
                        // get the Delete position
                        in_alart_pos = info.position;
                    } else if (selectedType == R.drawable.ico_txt_file) {
                        in_alart_file = selectedRecordText1 + selectedRecordText0 + ".txt";
                        // get the Delete position
                        in_alart_pos = info.position;
                    }
                }
                if (D) {
                    Log.d(TAG, "Delete target file name: [" + in_alart_file + "]");
                }
                // point the selected item
                in_alart_object = mStringItemsArrayAdapter.getItem(info.position);
                // The delete waits for confirmation, so the target path and record are kept in
                // fields that the callbacks read.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.delete_file);
                alertDialogBuilder.setMessage(R.string.delete_file_alert);
                alertDialogBuilder.setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The record is removed after the delete call whatever its boolean result
                        // is.
                        File deleteTempFile = new File(in_alart_file);
                        deleteTempFile.delete();
                        mStringItemsArrayAdapter.remove(in_alart_object);
                        in_alart_file = "";
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.delete_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling clears the path; the record stays.
                        in_alart_file = "";
                        dialog.cancel();
                    }
                });
                // With a cancelable dialog, a back press closes it without running either button
                // callback.
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.create().show();
                return true;

            // Start the WebBrowser
            case CONTEXT_MENU_OPEN_LINK_ID:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(selectedRecordText1));
                startActivity(intent);
                return true;

            // Read only for TXT file
            case CONTEXT_MENU_READ_TEXT_FILE_ID:
                // A saved document's text 1 is already the full path; for a text-file record the
                // folder, name and ".txt" are joined.
                if (selectedType == R.drawable.ico_my_document) {
                    in_alart_file = selectedRecordText1;
                } else {
                    in_alart_file = selectedRecordText1 + selectedRecordText0 + ".txt";
                }
                if (D) {
                    Log.d(TAG, "File path:[ " + in_alart_file + "]");
                }
                // When the compose text was changed, the read waits for confirmation; the flag
                // stays true meanwhile, so the direct read below is skipped and the file is read
                // only once, by whichever path runs.
                if (text_was_changed_flag) {
                    AlertDialog.Builder alertDialog1Builder = new AlertDialog.Builder(this);
                    alertDialog1Builder.setTitle(R.string.uptated_text);
                    alertDialog1Builder.setMessage(R.string.overwrite_alert);
                    alertDialog1Builder.setPositiveButton(R.string.overwrite_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                File file = new File(in_alart_file);
                                FileInputStream fis = new FileInputStream(file);
                                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                                BufferedReader br = new BufferedReader(isr);
                                mOutEditText.getEditableText().clear();
                                mTitleEditText.getEditableText().clear();
                                // Both fields are cleared before reading, so a failed open leaves
                                // them as they were, but a failure during reading leaves them
                                // partly filled.
                                String s = br.readLine();
                                // A first line longer than 6 characters that starts with
                                // "Title:" fills the title field; any other first line becomes
                                // body text. An empty file has no first line.
                                if (s != null && s.length() > 6) {
                                    if (s.substring(0, 6).equals("Title:")) {
                                        if (s.substring(6).length() > 40) {
                                            // Like the direct read below, a long title keeps only
                                            // characters 6 to 39 of the line.
                                            mTitleEditText.append(s.substring(6, 40));
                                        } else {
                                            mTitleEditText.append(s.substring(6));
                                        }
                                    } else {
                                        mOutEditText.append(s + "\n");
                                    }
                                } else if (s != null) {
                                    // A first line of six characters or fewer goes to the body
                                    // whatever it holds.
                                    mOutEditText.append(s + "\n");
                                }
                                // Each further line is added with a newline, so the body ends with
                                // one surplus "\n".
                                while ((s = br.readLine()) != null) {
                                    mOutEditText.append(s);
                                    mOutEditText.append("\n");
                                }

                                br.close();
                                isr.close();
                                fis.close();
                                // Remove the final \n
                                String removeN = mOutEditText.getText().toString();
                                // Drops the surplus "\n": a file "Title:a", "hello" gives title
                                // "a" and body "hello". Math.max keeps an empty result from making
                                // substring fail.
                                removeN = removeN.substring(0, Math.max(0, removeN.length() - 1));
                                mOutEditText.getEditableText().clear();
                                mOutEditText.append(removeN);
                                // The name without its last four characters, the ".txt", is kept
                                // as the fallback title, so "memo.txt" gives "memo".
                                in_alart_file = file.getName().substring(0, file.getName().length() - 4);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Add file name
                            if (mTitleEditText.getText().length() == 0) {
                                if (in_alart_file.length() > 40) {
                                    mTitleEditText.append(in_alart_file.substring(0, 40));
                                } else {
                                    mTitleEditText.append(in_alart_file);
                                }
                            }
                            in_alart_file = "";
                            // Reset last, because every append above fired the watcher and set the
                            // flag.
                            text_was_changed_flag = false;
                        }
                    });
                    alertDialog1Builder.setNegativeButton(R.string.overwrite_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialog1Builder.setCancelable(true);
                    alertDialog1Builder.create().show();
                }
                // The unconfirmed path: the compose text was unchanged, so the file is read at
                // once.
                if (!text_was_changed_flag) {
                    try {
                        File file = new File(in_alart_file);
                        FileInputStream fis = new FileInputStream(file);
                        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                        BufferedReader br = new BufferedReader(isr);
                        mOutEditText.getEditableText().clear();
                        mTitleEditText.getEditableText().clear();
                        String s = br.readLine();
                        if (s != null && s.length() > 6) {
                            String Title = s.substring(0, 6);
                            if (Title.equals("Title:")) {
                                // A title longer than 40 characters is cut to characters 6 to 39
                                // of the line, its first 34 characters; a title of 40 or fewer is
                                // kept whole.
                                if (s.substring(6).length() > 40) {
                                    mTitleEditText.append(s.substring(6, 40));
                                } else {
                                    mTitleEditText.append(s.substring(6));
                                }
                            } else {
                                mOutEditText.append(s + "\n");
                            }
                        } else if (s != null) {
                            // A first line that cannot hold "Title:" plus a name is kept as body
                            // text.
                            mOutEditText.append(s + "\n");
                        }
                        while ((s = br.readLine()) != null) {
                            mOutEditText.append(s);
                            mOutEditText.append("\n");
                        }

                        br.close();
                        isr.close();
                        fis.close();
                        // Remove the final \n
                        String removeN = mOutEditText.getText().toString();
                        // Same trailing-newline removal as in the confirmed path; an empty file
                        // leaves both fields empty.
                        removeN = removeN.substring(0, Math.max(0, removeN.length() - 1));
                        mOutEditText.getEditableText().clear();
                        mOutEditText.append(removeN);
                        // Reuses in_alart_file as the file name minus ".txt" for the default title
                        // below.
                        in_alart_file = file.getName().substring(0, file.getName().length() - 4);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Add file name
                    if (mTitleEditText.getText().length() == 0) {
                        // The fallback title is limited to 40 characters.
                        if (in_alart_file.length() > 40) {
                            mTitleEditText.append(in_alart_file.substring(0, 40));
                        } else {
                            mTitleEditText.append(in_alart_file);
                        }
                    }
                    in_alart_file = "";
                    // Cleared after the appends so the freshly loaded text counts as unchanged.
                    text_was_changed_flag = false;
                }
                return true;

            // Call the Intent application
            case CONTEXT_MENU_OPEN_FILE_ID:
                String path = new String("");
                if (selectedType == R.drawable.ico_txt_file) {
                    // Rebuilds the disk path the same way the send and delete actions do for each
                    // type.
                    path = selectedRecordText1 + selectedRecordText0 + ".txt";
                } else if (selectedType == R.drawable.ico_my_document) {
                    path = selectedRecordText1;
                } else {
                    // Received, picture and other file records hold the name in text 0 and the
                    // folder in text 1.
                    path = selectedRecordText1 + selectedRecordText0;
                }
                // CreateIntent chooses the viewer from the file extension.
                CreateIntent(path);
                return true;

            // sub menu for make folder to ZIP
            case CONTEXT_MENU_ZIP_FOLDER_ID:
                ZipCompression comp = new ZipCompression();
                String ret = new String("");
                try {
                    // onDirSelect stores folder paths with a trailing "/", which is cut off here
                    // before zipping.
                    ret = comp.doDirectory(selectedRecordText1.substring(0, selectedRecordText1.length() - 1));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // ret stays "" when doDirectory throws, so no record is added; a returned path is
                // listed only when the file exists.
                if (ret.length() > 0) {
                    File file = new File(ret);
                    if (file.exists()) {
                        // The new zip record gets the check suffix, so send-all will include it.
                        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_zip).suffixImage(R.drawable.ico_check));
                    }
                }
                return true;
            // sub menu for make file to ZIP
            case CONTEXT_MENU_ZIP_FILE_ID:
                ZipCompression comp1 = new ZipCompression();
                String ret1 = new String("");
                String filePath = new String("");
                if (selectedRecordText0.length() > 0 && selectedRecordText1.length() > 0) {
                    if (selectedType == R.drawable.ico_sending_files || selectedType == R.drawable.ico_picture_file) {
                        // Same path rules as the send action; other types leave filePath as "".
                        filePath = selectedRecordText1 + selectedRecordText0;
                    } else if (selectedType == R.drawable.ico_my_document) {
                        File file = new File(selectedRecordText1);
                        String parentDir = file.getParent() + "/";
                        String filename = file.getName();
                        // Splitting and rejoining a saved document's path gives back the full path
                        // in text 1.
                        filePath = parentDir + filename;
                    } else if (selectedType == R.drawable.ico_txt_file) {
                        String filename = selectedRecordText0 + ".txt";
                        filePath = selectedRecordText1 + filename;
                    }
                }
                try {
                    ret1 = comp1.doFile(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // As with folders, the zip is listed only for a non-empty result that exists on
                // disk.
                if (ret1.length() > 0) {
                    File file = new File(ret1);
                    if (file.exists()) {
                        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_zip).suffixImage(R.drawable.ico_check));
                    }
                }
                return true;
        }
        // Ids not handled above go to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D) {
            Log.e(TAG, "- ON PAUSE -");
        }

        if (mAdView != null) {
            // Ads are paused while the activity is not in front.
            mAdView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D) {
            Log.e(TAG, "-- ON STOP --");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the records under "ListDataKey" so onRestoreInstanceState can rebuild the list
        // after the activity is recreated.
        super.onSaveInstanceState(outState);
        int entriesCount = 0;
        int pos = 0;
        entriesCount = mStringItemsArrayAdapter.getCount();

        if (entriesCount > 0) {
            List<MultiLineColList> mListTemp = new ArrayList<MultiLineColList>();
            Log.e(TAG, "entriesCount = " + String.valueOf(entriesCount));
            // Counts down the entries while pos walks up from 0, so every adapter position is
            // copied once in order.
            while (entriesCount > 0) {
                Log.e(TAG, "entriesCount = " + String.valueOf(entriesCount));
                Log.e(TAG, "pos = " + String.valueOf(pos));
                try {
                    mListTemp.add(mStringItemsArrayAdapter.getItem(pos));
                } catch (Exception e3) {
                    Log.d(TAG, "Error:" + e3.getLocalizedMessage());
                }
                entriesCount--;
                pos++;
            }
            // Stored as a Serializable ArrayList, so the records inside must be serializable too.
            outState.putSerializable("ListDataKey", (Serializable) mListTemp);
        } else {
            // With no records the bundle is emptied, which also drops what super stored, and
            // onRestoreInstanceState then does nothing.
            outState.clear();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An empty bundle means there were no records when it was saved.
        if (!savedInstanceState.isEmpty()) {

            List<MultiLineColList> mListTemp = new ArrayList<MultiLineColList>();

            try {
                // If reading the list fails, mListTemp keeps the empty list made above.
                mListTemp = (List<MultiLineColList>) savedInstanceState.getSerializable("ListDataKey");
            } catch (Exception e) {
                Log.d(TAG, "Error:" + e.getLocalizedMessage());
            }

            // The adapter is cleared first, so the restored records replace anything added during
            // onCreate.
            mStringItemsArrayAdapter.clear();
            int elementcount = mListTemp.size();
            Log.e(TAG, "elementcount = " + String.valueOf(elementcount));
            if (elementcount > 0) {
                int pos = 0;
                while (elementcount > 0) {
                    try {
                        mStringItemsArrayAdapter.add(mListTemp.get(pos));
                    } catch (Exception e1) {
                        Log.d(TAG, "Error:" + e1.getLocalizedMessage());
                    }
                    elementcount--;
                    pos++;
                }
            }
            // Redraws once after all records are re-added.
            mStringItemsArrayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        // Releases the ad view after stopping the chat service.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (D) {
            Log.e(TAG, "--- ON DESTROY ---");
        }
        super.onDestroy();
    }

    private void ensureDiscoverable() {
        if (D) {
            Log.d(TAG, "ensure discoverable");
        }
        // No request is made when the adapter is already connectable and discoverable.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks the system to keep the device discoverable for 300 seconds.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back shows the exit dialog, so one press shows it once; the event
        // still goes on to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.exit_application);
                    alertDialogBuilder.setMessage(R.string.exit_message);
                    alertDialogBuilder.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes ends the activity; No or a back press only closes the dialog.
                            finish();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendMessage(String message) {

        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            // Nothing is sent and the compose text stays when there is no connection.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send_source = message.getBytes();


            // Send the text
            int rest_bytes = send_source.length;
            // Send the initial packet with size
            byte[] send = new byte[SEND_DATA_BYTES];
            // Zeroing the frame makes the bytes after a short text zero, and the receiver trims
            // them off using the length in the header.
            java.util.Arrays.fill(send, (byte) 0);
            // Also used as the copy index below; from the second frame on it holds the series
            // number.
            int loopCounter = 1;
            // start position
            send[0] = 0x1;
            // Series Number
            send[1] = 0x1;
            send[2] = 0x0;
            // text size
            send[3] = (byte) (send_source.length & 0xff);
            // The total byte length goes low byte first: 1200 is 0x04B0, so byte 3 is 0xB0 and
            // byte 4 is 0x04. getBytes uses the default charset, so the length counts bytes, not
            // characters.
            send[4] = (byte) ((send_source.length & 0xff00) >>> 8);
            send[5] = (byte) ((send_source.length & 0xff0000) >>> 16);
            send[6] = (byte) ((send_source.length & 0x7000000) >>> 24);

            // A text under 505 bytes fits whole in the first frame; otherwise the first 505 bytes
            // go.
            if (rest_bytes < (SEND_DATA_BYTES - SEND_HEADER_BYTES)) {
                for (loopCounter = 0; loopCounter < rest_bytes; loopCounter++) {
                    send[loopCounter + SEND_HEADER_BYTES] = send_source[loopCounter];
                }
            } else {
                for (loopCounter = 0; loopCounter < (SEND_DATA_BYTES - SEND_HEADER_BYTES); loopCounter++) {
                    send[loopCounter + SEND_HEADER_BYTES] = send_source[loopCounter];
                }
            }
            // Each 512-byte frame is handed to the service as its own write.
            mChatService.write(send);

            // What is left after the first frame: 1200 - 505 = 695, while a text of 505 bytes or
            // less leaves zero or less and ends here.
            rest_bytes = rest_bytes - (SEND_DATA_BYTES - SEND_HEADER_BYTES);

            if (rest_bytes > 0) {
                // Loop for the rest bytes
                loopCounter = 2;
                // With 695 left, frame 2 carries 505 bytes and frame 3 the last 190, after which
                // rest_bytes is below zero and the loop stops.
                while (rest_bytes > 0) {
                    // Send the next packet with the rest size
                    byte[] sendFrom2 = new byte[SEND_DATA_BYTES];
                    java.util.Arrays.fill(sendFrom2, (byte) 0);
                    // start position
                    sendFrom2[0] = 0x1;
                    // Series Number
                    sendFrom2[1] = (byte) (loopCounter & 0xff);
                    // Series number low byte first; the first frame is series 1 and the loop
                    // starts at 2.
                    sendFrom2[2] = (byte) ((loopCounter & 0xff00) >>> 8);
                    // rest size
                    sendFrom2[3] = (byte) (rest_bytes & 0xff);
                    // Later frames carry the bytes still unsent before this frame, not the total,
                    // which is how the echo handler spots the last frame.
                    sendFrom2[4] = (byte) ((rest_bytes & 0xff00) >>> 8);
                    sendFrom2[5] = (byte) ((rest_bytes & 0xff0000) >>> 16);
                    sendFrom2[6] = (byte) ((rest_bytes & 0x7000000) >>> 24);
                    if (rest_bytes > (SEND_DATA_BYTES - SEND_HEADER_BYTES)) {
                        for (int i = 0; i < (SEND_DATA_BYTES - SEND_HEADER_BYTES); i++) {
                            // The source index counts from the end: with 1200 bytes and 695 left
                            // the frame starts at index 505, and with 190 left at 1010.
                            sendFrom2[i + SEND_HEADER_BYTES] = send_source[send_source.length - rest_bytes + i];
                        }
                    } else {
                        for (int i = 0; i < rest_bytes; i++) {
                            sendFrom2[i + SEND_HEADER_BYTES] = send_source[send_source.length - rest_bytes + i];
                        }
                    }
                    // Frames are written in series order, one after another.
                    mChatService.write(sendFrom2);
                    // re-calculate rest length
                    rest_bytes = rest_bytes - (SEND_DATA_BYTES - SEND_HEADER_BYTES);
                    loopCounter++;
                }
            }

            // Reset out string buffer to zero and clear the edit text field. The MESSAGE_WRITE
            // echo of the frames lists the text as sent.
            mOutStringBuffer.setLength(0);
            // Clearing the field goes through the TextWatcher, so text_was_changed_flag ends up
            // true.
            mOutEditText.setText(mOutStringBuffer);
        }
    }

    /**
     * Sends a file.
     *
     * @param filename name of the file to send
     * @param filepath folder of the file
     * @param pos      position at List object, or -1 when there is no record to remove
     */
    private void sendFile(String filename, String filepath, int pos) {

        // Check that we're actually connected before trying anything. The service is
        // null while Bluetooth has not been enabled.
        if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        } else {

            // filepath must end with "/" because it is joined straight to the name.
            File exfile = new File(filepath + filename);
            if (!exfile.exists()) {
                // A missing file only shows a toast, and the record stays.
                String message = getString(R.string.file_not_exist);
                message = message + " " + filepath + filename;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else {
                SendFileTask send_file_task = new SendFileTask(BluetoothChat.this, mChatService);
                // Same parameter format as send-all: a count, here "1", then the path.
                send_file_task.execute("1", filepath + filename);
                // pos < 0: no record to remove from the list
                if (pos > -1) {
                    // The record is removed by its position from the context menu, as soon as the
                    // task has been started.
                    MultiLineColList objTemp = mStringItemsArrayAdapter.getItem(pos);
                    mStringItemsArrayAdapter.remove(objTemp);
                }
            }
        }
    }

    /**
     * Sends all checked files of the list and removes their records.
     */
    private void sendFile() {

        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Send-all takes every record that has a suffix image and a type it can build a path
            // for.
            int recordCounter = mStringItemsArrayAdapter.getCount();
            if (recordCounter >= 1) {
                int targetFileCount = 0;
                String targetFiles = new String("");
                // Walks from the last record to the first, so removing record i never shifts the
                // ones still to visit.
                for (int i = recordCounter - 1; i >= 0; i--) {
                    MultiLineColList selectedObject = mStringItemsArrayAdapter.getItem(i);
                    // Only records with a suffix image, the check mark from file, picture and zip
                    // adds, are taken.
                    if (selectedObject.getSuffixImageId() != null) {
                        String RecordText0 = selectedObject.getText(0);
                        String RecordText1 = selectedObject.getText(1);
                        int selectedType = selectedObject.getPrefixImageId();
                        if (RecordText0.length() > 0 && RecordText1.length() > 0) {
                            if (selectedType == R.drawable.ico_sending_files || selectedType == R.drawable.ico_picture_file || selectedType == R.drawable.ico_zip) {
                                targetFileCount++;
                                if (targetFiles.length() == 0) {
                                    targetFiles = RecordText1 + RecordText0;
                                } else {
                                    // Paths are joined with commas, so two files give
                                    // "/x/b.zip,/x/a.jpg", listed from the bottom record up.
                                    targetFiles = targetFiles + "," + RecordText1 + RecordText0;
                                }
                                // Each taken record leaves the list before the task starts.
                                mStringItemsArrayAdapter.remove(selectedObject);
                            } else if (selectedType == R.drawable.ico_my_document) {
                                File file = new File(RecordText1);
                                String parentDir = file.getParent() + "/";
                                String filename = file.getName();
                                targetFileCount++;
                                if (targetFiles.length() == 0) {
                                    targetFiles = parentDir + filename;
                                } else {
                                    targetFiles = targetFiles + "," + parentDir + filename;
                                }
                                mStringItemsArrayAdapter.remove(selectedObject);
                            } else if (selectedType == R.drawable.ico_txt_file) {
                                String filename = RecordText0 + ".txt";
                                targetFileCount++;
                                if (targetFiles.length() == 0) {
                                    targetFiles = RecordText1 + filename;
                                } else {
                                    targetFiles = targetFiles + "," + RecordText1 + filename;
                                }
                                mStringItemsArrayAdapter.remove(selectedObject);
                            }
                        }
                    }
                }
                // With no matching record nothing is sent and the list is unchanged.
                if (targetFileCount > 0) {
                    SendFileTask send_file_task = new SendFileTask(BluetoothChat.this, mChatService);
                    // Parameters: file count and comma separated file paths
                    send_file_task.execute(String.valueOf(targetFileCount), targetFiles);
                    mStringItemsArrayAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created with the activity on the main thread, so each case can change
            // views directly.
            Context MyContext = getApplicationContext();
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (D) {
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    }
                    // mConnectedDeviceName is filled by MESSAGE_DEVICE_NAME.
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            // The title shows the name from the last MESSAGE_DEVICE_NAME.
                            mTitle.setText(R.string.title_connected_to);
                            mTitle.append(mConnectedDeviceName);
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            mTitle.setText(R.string.title_connecting);
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                        case BluetoothChatService.STATE_NONE:
                            // Listening and idle both show not connected.
                            mTitle.setText(R.string.title_not_connected);
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // Only frames that begin with 1, the text frames sendMessage builds, are
                    // handled here.
                    if ((writeBuf[0] & 0xff) == 1) {
                        // A check value of 1 marks the first frame of a series; any other value is
                        // a later frame.
                        int seriesCheck = writeBuf[1] & ((writeBuf[2] & 0xff) * 0x100 + 0xff);
                        if (1 == seriesCheck) {
                            // Rebuilds the total length from bytes 3-6, low byte first: 0xB0 and
                            // 0x04 give 176 + 4*256 = 1200.
                            total_received_bytes = (writeBuf[3] & 0xff) + ((writeBuf[4] & 0xff) * 0x100) + ((writeBuf[5] & 0xff) * 0x10000) + ((writeBuf[6] & 0xff) * 0x1000000);
                            // Reset the receiving flag and total_received_bytes
                            series_received_flag = false;
                            // A length up to 505 is shown from this single frame. Anything longer
                            // starts a reassembly that the later frames complete.
                            if (total_received_bytes <= (SEND_DATA_BYTES - SEND_HEADER_BYTES)) {
                                // Construct a string from the buffer
                                String writeMessage = new String(writeBuf, SEND_HEADER_BYTES, total_received_bytes);
                                // Get the send text
                                String sentLabel = getString(R.string.sent_text);
                                // Adds the echoed text as a "sent" ico_text_data record, which can
                                // be copied or reused in the editor.
                                mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(sentLabel, 16).addText(writeMessage, 11).prefixImage(R.drawable.ico_text_data));
                                mStringItemsArrayAdapter.notifyDataSetChanged();
                                // Reset the receiving flag and total_received_bytes
                                series_received_flag = false;
                                total_received_bytes = 0;
                            } else {
                                // Receive has been started
                                series_received_flag = true;
                                // Starts a new collection with the whole first payload, all 505
                                // bytes.
                                received_data.clear();
                                for (int i = SEND_HEADER_BYTES; i < writeBuf.length; i++) {
                                    received_data.add(writeBuf[i]);
                                }
                            }
                        } else {
                            // In later frames, bytes 3-6 hold the length still unsent before that
                            // frame. A value of at most 505 therefore marks the final frame of the
                            // series.
                            int rest_data = (writeBuf[3] & 0xff) + ((writeBuf[4] & 0xff) * 0x100) + ((writeBuf[5] & 0xff) * 0x10000) + ((writeBuf[6] & 0xff) * 0x1000000);
                            // Later frames add all 505 payload bytes only while a series is open.
                            if (series_received_flag) {
                                for (int i = SEND_HEADER_BYTES; i < writeBuf.length; i++) {
                                    received_data.add(writeBuf[i]);
                                }
                            }
                            // The last frame of 1200 bytes arrives with 190 left, which is at most
                            // 505 and closes the series.
                            if (rest_data <= (SEND_DATA_BYTES - SEND_HEADER_BYTES)) {
                                series_received_flag = false;
                            }
                            if (!series_received_flag) {
                                // Construct a string from the buffer
                                int endpos = Math.min(received_data.size(), total_received_bytes);
                                byte[] writemessages = new byte[endpos];
                                for (int i = 0; i < endpos; i++) {
                                    writemessages[i] = received_data.get(i);
                                }
                                // Decoded with the default charset, the same one sendMessage used
                                // to encode.
                                String writeMessage = new String(writemessages);
                                // Get the send text
                                String sentLabel = getString(R.string.sent_text);
                                mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(sentLabel, 16).addText(writeMessage, 11).prefixImage(R.drawable.ico_text_data));
                                mStringItemsArrayAdapter.notifyDataSetChanged();
                                // Reset the total_received_bytes
                                total_received_bytes = 0;
                            }
                        }
                    }
                    break;
                case MESSAGE_READ:
                    // The whole buffer becomes the text, so the sender decides its length.
                    byte[] readBuf = (byte[]) msg.obj;
                    // Construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf);
                    String receivedLabel = getString(R.string.recieved_text);
                    String receivedLinkLabel = getString(R.string.recieved_url_text);
                    String httpPrefix = "http://";
                    String httpsPrefix = "https://";
                    if (readMessage.length() > 7) {
                        if (httpPrefix.equals(readMessage.substring(0, 7)) || httpsPrefix.equals(readMessage.substring(0, 8))) {
                            // Link records get the open-link action in the context menu.
                            mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(receivedLinkLabel, 16).addText(readMessage, 11).prefixImage(R.drawable.ico_weblink));
                            mStringItemsArrayAdapter.notifyDataSetChanged();
                        } else {
                            mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(receivedLabel, 16).addText(readMessage, 11).prefixImage(R.drawable.ico_text_data));
                            mStringItemsArrayAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(receivedLabel, 16).addText(readMessage, 11).prefixImage(R.drawable.ico_text_data));
                        mStringItemsArrayAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(MyContext, R.string.text_receiving_finished, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Resources res = getResources();
                    Toast.makeText(getApplicationContext(), res.getString(R.string.connected_to) + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
                case FILE_READ:
                    // The bytes hold a full path on this device, split below into name and folder.
                    byte[] file_readBuf = (byte[]) msg.obj;
                    // Construct the received file path from the buffer
                    String readFile_name = new String(file_readBuf);
                    File full_name = new File(readFile_name);
                    // Received files get no suffix image, so send-all never resends them.
                    mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(full_name.getName(), 16).addText(full_name.getParent() + "/", 11).prefixImage(R.drawable.ico_receive_file));
                    mStringItemsArrayAdapter.notifyDataSetChanged();
                    Toast.makeText(MyContext, R.string.file_received, Toast.LENGTH_SHORT).show();
                    break;
                case FILE_ARRIVING:
                    // Only a notice; the FILE_READ message follows once the file has arrived.
                    Toast.makeText(MyContext, R.string.getting_file, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) {
            Log.d(TAG, "onActivityResult " + resultCode);
        }
        // Each request code here matches a startActivityForResult call in this class.
        switch (requestCode) {
            case REQUEST_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    // 選択した画像のパスを取得する。
                    String imageFilePath = getPath(this, data.getData());
                    if (imageFilePath != null) {
                        File file = new File(imageFilePath);
                        // Pictures join with the check suffix, so send-all takes them.
                        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_picture_file).suffixImage(R.drawable.ico_check));
                    }
                }
                break;
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mChatService.connect(device);
                }
                // The service's connection state changes come back through mHandler.
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    // The activity keeps running without the service, and every send path then
                    // reports not connected.
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        // Kept in a field after inflating the options menu.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;
        switch (item.getItemId()) {
            case R.id.scan:
                // Launch the DeviceListActivity to see devices and do scan
                if (mBluetoothAdapter == null) {
                    // Tries the adapter again, since onCreate may have found none.
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter == null) {
                        Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                // The chosen device's address comes back as REQUEST_CONNECT_DEVICE.
                serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                return true;
            case R.id.discoverable:
                // Ensure this device is discoverable by others
                if (!there_is_bluetooth_on_device) {
                    return true;
                }
                ensureDiscoverable();
                return true;
            case R.id.mode:
                if (!there_is_bluetooth_on_device) {
                    return true;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.app_mode_change_title);
                alertDialogBuilder.setMessage(R.string.app_mode_change_message);
                alertDialogBuilder.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads "MODE" and writes "Mode"; both ini methods compare keys ignoring
                        // case, so they meet on one line. With no ini file the read returns
                        // "MODE", not "PC", so "Mode=PC" is written.
                        String cmp = GetPrivateIni("MODE");
                        Log.i(TAG, "cmp: " + cmp);
                        if (cmp.equalsIgnoreCase("PC")) {
                            SetPrivateIni("Mode", "Android");
                        } else {
                            SetPrivateIni("Mode", "PC");
                        }
                        // The activity closes after the mode change, and the new mode shows in the
                        // title on the next onCreate.
                        onStop();
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.create().show();
                return true;
            // The dialog reports back through onFileSelect and onDirSelect, starting in
            // m_strInitialDir, which onFileSelect moves to the last chosen file's folder.
            case R.id.file:
                // ファイルを選択する
                FileSelectionDialog ofd = new FileSelectionDialog(this, this, BluetoothChat.this, "");
                // 初期ディレクトリを変数m_strInitialDirより取得する
                ofd.show(new File(m_strInitialDir));
                return true;
            case R.id.picture:
                // Any image type can be picked; the result comes back as REQUEST_GALLERY.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_GALLERY);
                return true;
            // Writes the current records to FavoriteList.lst with Java serialization, replacing
            // any earlier file; with no records nothing is written and the old file stays.
            case R.id.favorite_save:
                int entriesCount = 0;
                int pos = 0;
                entriesCount = mStringItemsArrayAdapter.getCount();
                if (entriesCount == 0) {
                    return true;
                }
                List<MultiLineColList> mListTemp = new ArrayList<MultiLineColList>();
                Log.e(TAG, "entriesCount = " + String.valueOf(entriesCount));
                while (entriesCount > 0) {
                    Log.e(TAG, "entriesCount = " + String.valueOf(entriesCount));
                    Log.e(TAG, "pos = " + String.valueOf(pos));
                    try {
                        // Copies the records in list order, as onSaveInstanceState does.
                        mListTemp.add(mStringItemsArrayAdapter.getItem(pos));
                    } catch (Exception e4) {
                        Log.d(TAG, "Error:" + e4.getLocalizedMessage());
                    }
                    entriesCount--;
                    pos++;
                }
                try {
                    File f = new File(private_folder + "FavoriteList.lst");
                    if (f.exists()) {
                        f.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(f);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(mListTemp);
                    fos.close();
                    oos.close();
                } catch (Exception e2) {
                    Log.d(TAG, "Error:" + e2.getLocalizedMessage());
                }
                return true;
            // Loads FavoriteList.lst and replaces every current record with its contents.
            case R.id.favorite_load:
                // Load the favorite list
                List<MultiLineColList> mListTemp1 = new ArrayList<MultiLineColList>();
                try {
                    File f = new File(private_folder + "FavoriteList.lst");
                    FileInputStream fis = new FileInputStream(f);
                    // Each class named in the stream is checked with isFavoriteListClass before it
                    // is loaded; any other class stops the read with InvalidClassException.
                    ObjectInputStream ois = new ObjectInputStream(fis) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            if (!isFavoriteListClass(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "Unexpected class in favorite list");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // The cast is not checked; a missing file or rejected class goes to the catch
                    // below and leaves mListTemp1 empty.
                    mListTemp1 = (List<MultiLineColList>) ois.readObject();
                    fis.close();
                    ois.close();
                } catch (Exception e1) {
                    Log.d(TAG, "Error:" + e1.getLocalizedMessage());
                }
                // The list is cleared even when loading failed, so a failed load leaves it empty.
                mStringItemsArrayAdapter.clear();
                int elementcount = mListTemp1.size();
                if (elementcount > 0) {
                    int position = 0;
                    while (elementcount > 0) {
                        mStringItemsArrayAdapter.add(mListTemp1.get(position));
                        elementcount--;
                        position++;
                    }
                }
                mStringItemsArrayAdapter.notifyDataSetChanged();
                return true;
        }
        return false;
    }

    /**
     * Adds fixed sample rows that mix separate text entries, prefix and suffix images, and one row
     * with four texts.
     */
    private void populateContentsListView() {
        //ListView item 1
        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText("千年の孤独", 18));
        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText("千年の孤独 コンテンツ１  今日の晩御飯 千年の孤独 コンテンツ１  今日の晩御飯", 16).prefixImage(R.drawable.ico_local));
        //Divider 2
        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText("千年の孤独", 19));
        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText("千年の孤独", 20));
        //conent 2
        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText("コンテンツ１").addText("便利なリスト").suffixImage(R.drawable.ico_local));
        //conent 3 Image compute 3 line
        mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText("今日の晩御飯", 30).addText("ラーメン").addText("餃子").prefixImage(R.drawable.ico_send).suffixImage(android.R.drawable.ic_media_play).addText("みそ"));
        // Don't forget to notify the adapter about it
        mStringItemsArrayAdapter.notifyDataSetChanged();
    }

    public void fixDisplayOrientation() {
        // Locks to portrait or landscape to match the current orientation; any other value leaves
        // the setting as it is.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void unfixDisplayOrientation() {
        // Lets the system choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // File selection dialog callback
    @Override
    public void onFileSelect(File file) {
        // ファイル名
        String fn = file.getName();
        // ファイルの種類判断用
        String ext;

        // The extension is what follows the last dot; "a." gives "", which has no MIME type and is
        // listed as a generic file.
        int ch = fn.lastIndexOf('.');
        if (ch >= 0)
            ext = fn.substring(ch + 1);
        else
            ext = null;
        // もし拡張子が存在しなかったらこのファイルはテキストファイルとはみなさない
        if (ext == null) {
            // A name without a dot is listed as a generic file, and m_strInitialDir is left
            // unchanged.
            mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_sending_files).suffixImage(R.drawable.ico_check));
        } else {
            // 拡張子から　MimeType を探す
            String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            if (MIME != null) {
                Log.i(TAG, MIME);
            }
            if (MIME != null) {
                String image_or_not = MIME.substring(0, 5);
                // Only a lower-case "txt" with type text/plain is a text-file record, stored
                // without its four-character extension, so "memo.txt" becomes "memo"; "MEMO.TXT"
                // falls through to a generic file.
                if (MIME.equalsIgnoreCase("text/plain") && ext.equals("txt")) {
                    mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName().substring(0, file.getName().length() - 4), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_txt_file).suffixImage(R.drawable.ico_check));
                } else if (image_or_not.equalsIgnoreCase("image")) {
                    // Any type whose first five characters are "image" becomes a picture record.
                    mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_picture_file).suffixImage(R.drawable.ico_check));
                } else if (MIME.equalsIgnoreCase("application/zip")) {
                    // Zip files get the zip type, which can be sent but not opened.
                    mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_zip).suffixImage(R.drawable.ico_check));
                } else {
                    mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_sending_files).suffixImage(R.drawable.ico_check));
                }

            } else {
                mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getParent() + "/", 11).prefixImage(R.drawable.ico_sending_files).suffixImage(R.drawable.ico_check));
            }
            // ファイルが存在したパスを m_strInitialDir へ格納
            m_strInitialDir = file.getParent();
        }
    }

    // Folder selection dialog callback
    @Override
    public void onDirSelect(File file) {
        // A null folder shows a fixed toast message.
        if (file == null) {
            Toast.makeText(this, "フォルダの取得ができませんでした", Toast.LENGTH_SHORT).show();
        } else {
            // The path is stored with "/" appended, which CONTEXT_MENU_ZIP_FOLDER_ID strips before
            // zipping.
            mStringItemsArrayAdapter.add(MultiLineColListImpl.create().addText(file.getName(), 16).addText(file.getPath() + "/", 11).prefixImage(R.drawable.ico_folder));
        }
    }

    /**
     * Shows the tapped file's name, or a fixed message when there is none.
     */
    public void onClickFileList(File file) {
        if (file == null) {
            Toast.makeText(this, "ファイルの取得ができませんでした", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, file.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The action listener for the EditText widget, to listen for the return key
     */
    private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
        // Handles actions from the compose field set in onCreate.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, insert a newline
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                // Newline processing for the EditText
                int start = view.getSelectionStart(); // After select the begin location
                int end = view.getSelectionEnd();       // After select the end location
                Editable editable = (Editable) view.getText();
                // Replaces the selection, or inserts at the cursor, with a newline, whichever
                // direction the selection runs.
                editable.replace(Math.min(start, end), Math.max(start, end), "\n");
            }
            if (D) {
                Log.i(TAG, "END onEditorAction");
            }
            // Returns true for every action, so the field never runs its own handling.
            return true;
        }
    };

    /**
     * Turns each of nine characters not allowed in file names into "_": "a/b:c" becomes "a_b_c".
     */
    public String ReplaceInvalidCharForFilename(String name) {
        String[] invalid = {"<", ">", ":", "*", "?", "\"", "\\", "|", "/"};
        String repl = "_";
        String filename = name.replace(invalid[0], repl);
        filename = filename.replace(invalid[1], repl);
        filename = filename.replace(invalid[2], repl);
        filename = filename.replace(invalid[3], repl);
        filename = filename.replace(invalid[4], repl);
        filename = filename.replace(invalid[5], repl);
        filename = filename.replace(invalid[6], repl);
        filename = filename.replace(invalid[7], repl);
        filename = filename.replace(invalid[8], repl);
        return filename;
    }

    /**
     * Scans ExtIOMethod.ini for a "key=value" line whose key matches ignoring case and returns the
     * value of the first match: "Mode=PC" answers "MODE" with "PC". With no file or no match the
     * key itself comes back.
     */
    public String GetPrivateIni(String key) {
        String retVal = key;
        File file = new File(private_folder + "ExtIOMethod.ini");
        if (file.exists()) {
            try {
                String buffer = new String("");
                // FileReader uses the default charset, as SetPrivateIni does when writing.
                BufferedReader input = new BufferedReader(new FileReader(file));
                int n = 0;
                String keyString = new String("");
                String valString = new String("");
                while (buffer != null) {
                    buffer = input.readLine();
                    if (buffer == null) {
                        break;
                    }
                    n = buffer.indexOf("="); // "="で区切る
                    // Lines split at their first "=", so the value may itself contain "=".
                    if (n > 0) {
                        keyString = buffer.substring(0, n);
                        valString = buffer.substring(n + 1, buffer.length());
                    }
                    if (key.compareToIgnoreCase(keyString) == 0) {
                        retVal = valString;
                        break;
                    }
                }
                input.close();
            } catch (FileNotFoundException e) {
                System.out.println(e);
            } catch (IOException e) {
                System.out.println(e);
            }
        }
        return retVal;
    }

    /**
     * Rewrites ExtIOMethod.ini through a copy named ExtIOMethod.bak. The old file is renamed to
     * the backup, then read back line by line into a new ini, with the matching key's line
     * replaced by "key=value". A key that no line holds is added at the end.
     */
    public void SetPrivateIni(String key, String value) {
        // Needs private_folder set in onCreate, or the ini is looked up without a folder.
        File file = new File(private_folder + "ExtIOMethod.ini");
        if (file.exists()) {

            File file_bk = new File(private_folder + "ExtIOMethod.bak");
            // Clear the backup file if it exists.
            if (file_bk.exists()) {
                file_bk.delete();
            }
            // Rename file to backup.
            file.renameTo(new File(private_folder + "ExtIOMethod.bak"));
            try {
                String buffer = new String("");
                String write = new String("");
                BufferedReader input = new BufferedReader(new FileReader(file_bk));
                BufferedWriter output = new BufferedWriter(new FileWriter(file));
                int n = 0;
                String keyString = new String("");
                String valString = new String("");
                boolean found = false;
                while (buffer != null) {
                    buffer = input.readLine();
                    if (buffer == null) {
                        break;
                    }
                    n = buffer.indexOf("="); // "="で区切る
                    if (n > 0) {
                        keyString = buffer.substring(0, n);
                        valString = buffer.substring(n + 1, buffer.length());
                    }
                    if (key.compareToIgnoreCase(keyString) == 0) {
                        // The matched line is rewritten with the key as passed: "Mode" replaces a
                        // line "MODE=Android" with "Mode=PC".
                        write = key + "=" + value + "\n";
                        found = true;
                    } else {
                        write = buffer + "\n";
                    }
                    output.write(write);
                    output.flush();
                }
                if (!found) {
                    // A key no line matched is added at the end of the file.
                    output.write(key + "=" + value + "\n");
                }
                input.close();
                output.close();
            } catch (FileNotFoundException e) {
                System.out.println(e);
            } catch (IOException e) {
                System.out.println(e);
            }
        } else {
            // A new file holds a single "key=value" line with no newline after it; readLine still
            // returns that last line.
            try {
                String write = new String("");
                // ファイルへ書き込む
                BufferedWriter output = new BufferedWriter(new FileWriter(file));
                write = key + "=" + value;
                output.write(write);
                output.close();
            } catch (FileNotFoundException e) {
                System.out.println(e);
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }

    // Classes that may appear in the stored favorite list
    private static boolean isFavoriteListClass(String name) {
        // Accepts array descriptors by removing their leading "[": "[I" is a primitive array and
        // passes, while "[Ljava.lang.String;" is checked as java.lang.String.
        boolean array = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            array = true;
        }
        if (array) {
            if (name.length() == 1) {
                return true;
            }
            // An object array name must be wrapped as "L...;" to be checked further.
            if (!name.startsWith("L") || !name.endsWith(";")) {
                return false;
            }
            name = name.substring(1, name.length() - 1);
        }
        // Any class whose name starts with the app package passes.
        if (name.startsWith("jp.melnevan.android.ExtIOMethod.")) {
            return true;
        }
        if (name.startsWith("java.lang.")) {
            // Only direct members of java.lang and java.util pass: java.util.ArrayList does, while
            // a class in a sub-package of java.util does not.
            return name.indexOf('.', "java.lang.".length()) < 0;
        }
        if (name.startsWith("java.util.")) {
            return name.indexOf('.', "java.util.".length()) < 0;
        }
        return false;
    }

    // Change the URI to absolute local path
    public static String getPath(Context context, Uri uri) {
        // Asks the content resolver for the DATA column of the URI and returns the first row's
        // value; a null cursor or no rows gives null.
        ContentResolver contentResolver = context.getContentResolver();
        String[] columns = {MediaStore.MediaColumns.DATA};
        Cursor cursor = contentResolver.query(uri, columns, null, null, null);
        if (cursor == null) {
            return null;
        }
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }

    // Open the file with an application that handles its MIME type
    private void CreateIntent(String Path) {

        // Path is the full path built by the open-file action.
        File file = new File(Path);

        if (D) Log.i(TAG, "Intent path: [" + Path + "]");

        // 拡張子の取得
        String fn = file.getName();
        String ext;

        // The extension after the last dot picks the MIME type; with no dot, a toast says the type
        // could not be found.
        int ch = fn.lastIndexOf('.');
        if (ch >= 0)
            ext = fn.substring(ch + 1);
        else
            ext = null;

        if (ext == null) {
            Toast.makeText(this, R.string.cnt_could_not_specified, Toast.LENGTH_SHORT).show();
        } else {
            // 拡張子からMIMEType取得
            String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());

            if (MIME != null) {
                if (!MIME.equals("")) {
                    // Intentの作成
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // ファイルの種類(MIME type)のせっと
                    intent.setDataAndType(Uri.fromFile(file), MIME);

                    // Activity Open
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.cnt_could_not_specified, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.cnt_could_not_specified, Toast.LENGTH_SHORT).show();
            }
            // This log line runs whenever there is an extension, whether or not a viewer was
            // started.
            Log.e("CreateIntent", "MIME is Error");
        }
    }
}
