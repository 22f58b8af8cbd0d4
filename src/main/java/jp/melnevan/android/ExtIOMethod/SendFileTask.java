/*
 * Sends one or more files over a BluetoothChatService as fixed-size packets, run as an AsyncTask
 * with a progress dialog. onPreExecute loads wait settings from an ini file on external storage
 * and opens the dialog on the UI thread. doInBackground then takes each comma-separated path and
 * writes a file-name packet followed by content packets, pausing between packets and between files
 * as those settings direct. onProgressUpdate and onPostExecute drive and dismiss the dialog, so
 * the settings fields are written before the background thread reads them.
 */
package jp.melnevan.android.ExtIOMethod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SendFileTask extends AsyncTask<String, Integer, Void> {

    // 送信するBluetoothChatServiceのインスタンス
	private BluetoothChatService mChatService_ = null;
	
    // ProgressDialogの表示先Activity(UI Activity)
    private Activity uiActivity_ = null;
    /**
     * Created in onPreExecute, its max is reset per file in doInBackground, and it is dismissed in
     * onPostExecute.
     */
    private ProgressDialog progressDialog_ = null;
    // その他の定数類
    private boolean postMessageAfterSend = false;

    // Debugging
    private static final String TAG = "ExtIOMethod";
    private static final boolean D = true;

    // 1回の送信サイズ(先頭7バイトがヘッダ、残りがデータ部)
    private static final int SendBufferSize = BluetoothChat.SEND_DATA_BYTES;
	
	// 設定ファイルに追加する値
	private int SendWaitTime = 0;	//0:送信終了後待機しない、n:指定時間待機(ミリ秒)
	/**
	 * Compared with the file size in bytes as OverKB*1024, so 100 pauses only for files over
	 * 102400 bytes; -1 pauses for every file.
	 */
	private int OverKB = 0;			//0:常に待機する  n:n[KB]以上の場合のみ待機する	
	/**
	 * Used as the modulus of loopCounter, so it must be nonzero; with 2 the pause falls on
	 * counters 2, 4, 6 and so on.
	 */
	private int ModValue = 1;		//1:毎回待機 2:2回に1回待機 n:n回に1回待機
	/**
	 * Applied after each whole file, and only when params[0] is not "1".
	 */
	private int SeriesWaitTime = 1000;	//0より大きい値:1送信毎待機する(1送信毎に待機させる処理を繰り返した場合の、iniの待機時間ミリ秒), 0:さらに待機しない

	public SendFileTask(Activity uiActivity,BluetoothChatService chatService) {

		this.uiActivity_ = uiActivity;
	    this.mChatService_ = chatService;

	}
   
	@Override
	protected void onPreExecute() {
		String temp;

		// A missing key comes back as the key itself, so the equality test picks the default; any
		// other value must parse as an int or Integer.valueOf throws NumberFormatException.
		temp = GetPrivateIni( "SendWaitTime"); //引数の文字列が取得出来ればそのの値、出来ない場合は元の文字列が帰る仕様(なのでequals~で判定するしかない)
		if(temp.equalsIgnoreCase( "SendWaitTime"))
		{ 
			SendWaitTime = 0;
		} 
		else
		{ 
			SendWaitTime  = Integer.valueOf(temp);
		}
		temp = GetPrivateIni( "OverKB");
		if(temp.equalsIgnoreCase( "OverKB")){ OverKB = 0;} else{ OverKB  = Integer.valueOf(temp);}
		temp = GetPrivateIni( "ModValue");
		if(temp.equalsIgnoreCase( "ModValue")){ ModValue = 1;} else{ ModValue  = Integer.valueOf(temp);}
		temp = GetPrivateIni( "SeriesWaitTime");
		if(temp.equalsIgnoreCase( "SeriesWaitTime")){ SeriesWaitTime = 1000;} else{ SeriesWaitTime  = Integer.valueOf(temp);}

		progressDialog_ = new ProgressDialog(uiActivity_);
		progressDialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog_.setTitle(uiActivity_.getString(R.string.send_file_title));
		progressDialog_.setMessage(uiActivity_.getString(R.string.send_file_message));
		progressDialog_.setIndeterminate(false);
		progressDialog_.show();
	}

	@Override
    protected Void doInBackground(String... params) {
    	// params[1] = カンマ区切りのファイルパス(1ファイルのみの場合も含む)
    	// params[0] が1以外ならファイル毎にSeriesWaitTime待機する
    	 byte[] send = new byte[SendBufferSize];

	     // Paths are split on every comma, so a path cannot itself contain one.
	     String[] filepaths = params[1].split(",");

	     for( String filepath:filepaths)
	     {
		    	 // Log用に途中で経過を報告
		    	String logmessage ="File path: [" + filepath + "]";
		    	Log.i(TAG, logmessage);
		    	
		    	// Zeroing clears the previous file's bytes so the name packet is padded with
		    	// zeros.
		    	Arrays.fill( send , (byte)0 ) ;
		    	 
		    	 // 送信したいファイル名(orフォルダ名)を指定してください
		    	File send_file = new File( filepath );
		    	 
		    	// ファイルサイズを取得(Longで宣言されているのでLongのまま使う＆ファイルレングス値をLong扱いで引き算)
		    	long send_file_size = send_file.length();
		    	// ファイル名を取得 
		    	byte[] send_filename = send_file.getName().getBytes();	//ここではレングスだけ
		    	// The length is in bytes of the platform default charset, not characters, and the
		    	// name must fit in the data part after the header.
		    	int chrByte = send_filename.length;
		    	 
		    	// Name packet header: marker 2, sequence 1 in bytes 1-2, name byte length
		    	// little-endian in bytes 3-6.
		    	send[0]=2 ;		//1バイト目はファイルを送る印
		    	send[1]=1 ;		//2バイト目はファイル名を送る印に使う(通し番号の下2バイトとして、かつファイル名を送る印としてみる)
		    	send[2]=0 ;
		    	send[3]=(byte) (chrByte & 0xFF);
		    	send[4]=(byte) ((chrByte & 0xFF00) >>> 8) ;
		    	send[5]=(byte) ((chrByte & 0xFF0000) >>> 16);
		    	send[6]=(byte) ((chrByte & 0x7000000) >>> 24);
		    	for(int cursol=0;cursol < send_filename.length;cursol++){
		    		send[cursol+BluetoothChat.SEND_HEADER_BYTES] = send_filename[cursol] ;
		    	}
	            // The name packet goes out before the file is opened; if opening fails, continue
	            // skips the contents and the per-file wait.
	            mChatService_.write(send);

				 /*ファイルストリームの設定*/
				 InputStream input = null;	//ファイル等の読み込み
				try {
					input = new FileInputStream(send_file);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				byte[] buffer = new byte[SendBufferSize-BluetoothChat.SEND_HEADER_BYTES];	//読み込みサイズ
					
				 //ファイルの中身の送信開始
		    	 int n = 0 ;
		    	 // Sequence number of the next packet, sent little-endian in bytes 1-2.
		    	 int loopCounter = 2;	//カウンター兼ファイル名を送ったのでファイル内容は2カウント目から始まる
		    	 long rest_send_size = send_file_size;
				 
		         // One step per data part plus one; e.g. with a 1000-byte data part a 2500-byte
		         // file gives a max of 3.
		         progressDialog_.setMax( (int)(send_file_size / (SendBufferSize-BluetoothChat.SEND_HEADER_BYTES))+1);
				 while (rest_send_size > 0) {
					 try {
						 n = input.read(buffer);	//読み込み 
					} catch (IOException e) {
						e.printStackTrace();
					} 
					if(n < 0){
						break;	//読み込む必要なし(終わったということ)
					}//最後余りが出来るパターンでは-1が帰ってくる
					 
				
					// Any short read is taken as the last chunk: the data is zero-padded to full
					// size and bytes 3-6 carry the true remaining count.
					if(n < SendBufferSize-BluetoothChat.SEND_HEADER_BYTES){	//カウント途中からSendBufferSize-7未満の場合はファイル読み込みデータ部がSendBufferSize-7で、後ろに余りがあることが決まっているので、それに合わせるべく本当の余りをゼロで充てる
				    	send[0]=2 ;
				    	send[1]=(byte) (loopCounter & 0xFF);
				    	send[2]=(byte) ((loopCounter & 0xFF00) >>> 8) ;
				    	// Bytes 3-6 hold the bytes still unsent before this packet; with a
				    	// 1000-byte data part a 2500-byte file sends 2500, 1500, then 500.
				    	send[3]=(byte) (rest_send_size & 0xFF);	//本当のファイルサイズ
				    	send[4]=(byte) ((rest_send_size & 0xFF00L) >>> 8);
				    	send[5]=(byte) ((rest_send_size & 0xFF0000L) >>> 16);
				    	send[6]=(byte) ((rest_send_size & 0x7000000L) >>> 24);
				    	for(int cursol=0;cursol < n;cursol++){
				    		send[cursol+BluetoothChat.SEND_HEADER_BYTES] = buffer[cursol] ;
				    	}
				    	for(int cursol=n;cursol < SendBufferSize-BluetoothChat.SEND_HEADER_BYTES;cursol++){
				    		send[cursol+BluetoothChat.SEND_HEADER_BYTES] = 0 ;
				    	}
						mChatService_.write(send);
				    	rest_send_size -= n ;
				    	loopCounter ++ ;
				    	// Leaving here skips the wait and publishProgress for the final short
				    	// packet.
				    	break; 	//余り付きのファイルなので終わり
					}
				    	
				    // A full data part: send it whole, then wait and advance.
				    send[0]=2 ;
				    send[1]=(byte) (loopCounter & 0xFF) ;
				    send[2]=(byte) ((loopCounter & 0xFF00) >>> 8);
				    send[3]=(byte) (rest_send_size & 0xFF);
				    send[4]=(byte) ((rest_send_size & 0xFF00L) >>> 8);
				    send[5]=(byte) ((rest_send_size & 0xFF0000L) >>> 16);
				    send[6]=(byte) ((rest_send_size & 0xFF000000L) >>> 24);
				    for(int cursol=0;cursol < SendBufferSize-BluetoothChat.SEND_HEADER_BYTES;cursol++){
				    	send[cursol+BluetoothChat.SEND_HEADER_BYTES] = buffer[cursol] ;
				    }
				    mChatService_.write(send);
				    
				    // Fires only when the whole file is exactly one data part, so the loop ends
				    // without waiting for the next read to hit end of stream.
				    if(send_file_size == SendBufferSize-BluetoothChat.SEND_HEADER_BYTES){	//確実に次のループで終わっているはずなので
				    	break;
				    }

					//送信待ちインターバル  OverKB <--- -1 があったらオーバーしていなくても常に待機させる
					if ((send_file_size > OverKB*1024) || (OverKB == -1) ) {
						if(SendWaitTime > 0)
						{
							if( (loopCounter%ModValue) == 0)
							{
								try {
									Thread.sleep(SendWaitTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					//送信待ちインターバル ここまで
					rest_send_size -= n ;
					loopCounter ++ ;
					// After the increment, loopCounter-1 is the number of the packet just sent;
					// the value reaches onProgressUpdate on the UI thread.
					publishProgress(loopCounter-1);
				 }
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// params[0] is parsed again for every file, so it must be numeric.
				if( (Integer.valueOf(params[0]) != 1) && (SeriesWaitTime != 0) )
				{
					try {
						Thread.sleep(SeriesWaitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	     }
    	return null;
	}
   
    @Override
    protected void onProgressUpdate(Integer... progress) {
    	progressDialog_.setProgress(progress[0]);
    }
   
    @Override
    protected void onPostExecute(Void dumm) {
    	progressDialog_.dismiss();

        if (postMessageAfterSend) {
        	Toast.makeText(uiActivity_,
        		R.string.file_send_complete,
        		Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Reads ExtIOMethod.ini under the external storage root, with lines of the form key=value. The
	 * key match ignores case and the first match wins; the value is everything after the first
	 * '=', untrimmed. A missing file, missing key or read error returns key unchanged.
	 */
	public String GetPrivateIni(String key) {
		// iniファイルから key の値を読む
		// 見つからない場合は key をそのまま返す
		File directory = Environment.getExternalStorageDirectory();
		String private_folder = directory.getAbsolutePath() + "/ExtIOMethod/";
		String retVal = key;
		
	    File file = new File( private_folder + "ExtIOMethod.ini");
		
		if(file.exists()){
			try {
				String buffer = new String("");
				BufferedReader input = new BufferedReader(new FileReader(file));
				
				String keyString = new String("");
				String valString = new String("");
				
				int n = 0;
				
				while(buffer != null){
					buffer = input.readLine();
					
					if(buffer == null)
						break;
					
					n = buffer.indexOf("=");
					
					if(n > 0){
						keyString = buffer.substring(0, n);		//「=」より前
						valString = buffer.substring(n + 1, buffer.length());	//「=」より後
					}
					
					// Keys are not trimmed, so a line "SendWaitTime =5" does not match
					// "SendWaitTime".
					if ( key.compareToIgnoreCase( keyString ) == 0 ) {
						retVal = valString;
						break;
					}
				}
				
				input.close();
				
				return retVal;
			} catch (FileNotFoundException e) {
				// On a read error the method falls through and returns the key, which callers
				// treat as the default.
				System.out.println(e);
			} catch (IOException e) {
				System.out.println(e);
			}
	       }
	    
	    return retVal;
	}

}
