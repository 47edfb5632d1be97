/*
 * Shows a startup screen that decides whether to open MenuActivity. onCreate binds the views and
 * shows the package version, then takes a status code from check: 0 schedules the menu after 600
 * ms, 3 to 5 enable manual entry, and any other value only shows an error, while both non-zero
 * paths start a background fetch. A layout tap, an image release or a fetched text containing the
 * code stores that code under key "x" in private preferences "x", starts MenuActivity and finishes
 * this one. The field ch carries the status from onCreate to the listeners.
 */
package hex.bit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity
{
	private EditText edt;
	private TextView txt;
	private TextView txt2;
	private LinearLayout lnl;
	private ImageView img;
	/**
	 * Stays -1 until onCreate sets it from check; the listeners act only when it is 3, 4 or 5.
	 */
	private int ch=-1;
	/**
	 * Built as a field, so it is created on the main thread and bound to its looper; messages from
	 * CodeFetchThread therefore run on the UI thread, where touching views and starting activities
	 * is allowed.
	 */
	private Handler handler = new ResultHandler();
	/**
	 * Holds the last fetched text, or "" after a failed fetch.
	 */
	private String str_get = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {ADRTLogCatReader.onContext(this,"com.aide.ui1");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		lnl=(LinearLayout)this.findViewById(R.id.mainLinearLayout1);
		txt=(TextView)this.findViewById(R.id.mainTextView1);
		txt2=(TextView)this.findViewById(R.id.mainTextView2);
		img=(ImageView)this.findViewById(R.id.mainImageView1);
		edt=(EditText)this.findViewById(R.id.mainEditText1);
		img.setOnTouchListener(new ImageTouchListener());
		lnl.setOnClickListener(new LayoutClickListener());
		// The field and image start disabled and are enabled only by rec; the layout click
		// listener is not disabled here.
		edt.setEnabled(false);
		img.setEnabled(false);
		String verName="";
		try
		{
		// getPackageInfo can throw for an unknown package; the catch shows the exception text in
		// place of the version.
		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				verName = packageInfo.versionName;
		}
		catch(Exception e)
		{verName=e.toString();}
		txt2.setText("点击进入["+verName+"]\n\n如有疑问请加Q群100000000咨询\n长按群号可复制");
		ch=check(MainActivity.this);
		switch(ch)
		{
			case 0:{
					// The 600 ms delay keeps this screen visible briefly before MenuLaunchRunnable
					// replaces it.
					new Handler().postDelayed(new MenuLaunchRunnable(),600);
					break;
				}
			case 3:
				rec(ch);
				break;
			case 4:
				rec(ch);
				break;
			case 5:
				rec(ch);
				break;
			default:
				def(ch);
				break;
		}

    }
	private void def(int ch){
		txt.setText("安装包校验失败，错误代码："+ch+"山林不向四季起誓 荣枯随缘 海洋不需对沙岸承诺 遇合尽兴");
		checknew();
	}
	/**
	 * Used for statuses 3 to 5: shows the message with the code, enables manual input and also
	 * starts the remote fetch.
	 */
	private void rec(int ch){
		txt.setText("未获取到本地校验码或校验码不正确，错误代码："+ch+"为你明灯三千，为你花开满城。——《天官赐福》");
		edt.setEnabled(true);
		img.setEnabled(true);
		checknew();
	}
	private String getcode(Context con){
		String str="123456";
		return str;
	}
	private void checknew(){
		new CodeFetchThread().start();
	}

	/**
	 * Returns 0, so onCreate takes the delayed menu launch path.
	 */
	private int check(Context con){
		int code=0;
		return code;
	}
	private class MenuLaunchRunnable implements Runnable
	{
		public void run(){
			startActivity(new Intent(MainActivity.this,MenuActivity.class));
			MainActivity.this.finish();
		}
	}
	private class ImageTouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View v ,MotionEvent m)
		{
			// Returning true below consumes ACTION_DOWN, which is what makes the matching
			// ACTION_UP reach this listener.
			if(m.getAction()==MotionEvent.ACTION_DOWN)
			{
				img.setImageResource(R.drawable.touch);
			}	
			else if(m.getAction()==MotionEvent.ACTION_UP)
			{
				img.setImageResource(R.drawable.ic_launcher);
				String str=getcode(MainActivity.this);
				edt.setText(getcode(MainActivity.this));
				// Only statuses 3 to 5 act; for any other value the release just resets the image
				// and fills the field.
				switch(ch){
					case 3:
						if(str.equals(getcode(MainActivity.this))){
							// commit writes synchronously, so the stored code is saved before this
							// activity finishes.
							SharedPreferences.Editor editor = getSharedPreferences("x", MODE_PRIVATE).edit();
							editor.putString("x",str);
							editor.commit();
							startActivity(new Intent(MainActivity.this,MenuActivity.class));
							MainActivity.this.finish();
						}else{
							txt.setText(str+"示例团队");
						}
						break;
					case 4:
						if(str.equals(getcode(MainActivity.this))){
							SharedPreferences.Editor editor = getSharedPreferences("x", MODE_PRIVATE).edit();
							editor.putString("x",str);
							editor.commit();
							startActivity(new Intent(MainActivity.this,MenuActivity.class));
							MainActivity.this.finish();
						}else{
							txt.setText(str+"示例团队");
						}
						break;
					case 5:
						if(str.equals(getcode(MainActivity.this))){
							SharedPreferences.Editor editor = getSharedPreferences("x", MODE_PRIVATE).edit();
							editor.putString("x",str);
							editor.commit();
							startActivity(new Intent(MainActivity.this,MenuActivity.class));
							MainActivity.this.finish();
						}else{
							txt.setText(str+"示例团队");
						}
						break;
				}
			}
			return true;
		}
	}
	private class LayoutClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v ){
			String str=getcode(MainActivity.this);
			edt.setText(getcode(MainActivity.this));
			switch(ch){
				case 3:
					if(str.equals(getcode(MainActivity.this))){
						SharedPreferences.Editor editor = getSharedPreferences("x", MODE_PRIVATE).edit();
						editor.putString("x",str);
						editor.commit();
						startActivity(new Intent(MainActivity.this,MenuActivity.class));
						MainActivity.this.finish();
					}else{
						txt.setText(str+"示例团队");
					}
					break;
				case 4:
					if(str.equals(getcode(MainActivity.this))){
						SharedPreferences.Editor editor = getSharedPreferences("x", MODE_PRIVATE).edit();
						editor.putString("x",str);
						editor.commit();
						startActivity(new Intent(MainActivity.this,MenuActivity.class));
						MainActivity.this.finish();
					}else{
						txt.setText(str+"示例团队");
					}
					break;
				case 5:
					if(str.equals(getcode(MainActivity.this))){
						SharedPreferences.Editor editor = getSharedPreferences("x", MODE_PRIVATE).edit();
						editor.putString("x",str);
						editor.commit();
						startActivity(new Intent(MainActivity.this,MenuActivity.class));
						MainActivity.this.finish();
					}else{
						txt.setText(str+"示例团队");
					}
					break;
			}
		}
	}
	private class CodeFetchThread extends Thread{
		@Override
		public void run(){
			// Exactly one message is sent per run: what=1 with the body on HTTP 200, what=0 on any
			// other status or on any exception.
			Message msg=new Message();
			try
			{
				URL url=new URL("1.1.1.1");
				HttpURLConnection con=(HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				// Only the connect step is limited to 500 ms; no read timeout is set.
				con.setConnectTimeout(500);
				if(con.getResponseCode()==200){		
					InputStream inputStream=con.getInputStream();
					String result=decodeStream(inputStream);
					msg.what=1;
					msg.obj=result;
					handler.sendMessage(msg);
				}else{
					msg.what=0;
					handler.sendMessage(msg);
				}
			}catch(Exception e)
			{
				msg.what=0;
				handler.sendMessage(msg);
			}
		}
		}
	private class ResultHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
					str_get=(String)msg.obj;
					// The code must occur at index 1 or later; a match at the very start of the
					// text does not count.
					if((str_get.indexOf(getcode(MainActivity.this)))>0){
						SharedPreferences.Editor editor = getSharedPreferences("x", MODE_PRIVATE).edit();
						editor.putString("x",getcode(MainActivity.this));
						editor.commit();
						startActivity(new Intent(MainActivity.this,MenuActivity.class));
						MainActivity.this.finish();
					}
					break;
				default:
					str_get="";
			}
		}
	}
	private String decodeStream(InputStream inputStream){
		String str = "";
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
			byte[]buffer=new byte[1024];
			int len=0;
			// Copies 1024-byte chunks until read returns -1 at end of stream.
			while((len=inputStream.read(buffer))>0){
				bout.write(buffer,0,len);
			}
			return bout.toString("utf-8");
		}catch(Exception e)
		{
			
		}
		// Reached only when reading or UTF-8 decoding throws, so callers get "" instead of an
		// exception.
		return str;
		}
    }
