/*
 * Runs the main menu screen: onCreate binds five menu rows and the music and contact labels, loads
 * click sounds into a SoundPool, starts a looping background track and begins animating the
 * version label. Audio state lives in static fields, so the static clickBtn and changeBgm work
 * without an instance but rely on onCreate having run. Each menu click plays a click sound, opens
 * another activity and switches to that screen's track, and onResume switches back to the menu
 * track. The music on/off choice is stored in shared preferences and also governs click sounds.
 */
package hex.bit;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MenuActivity extends Activity {
	
	//main menu button order
	private LinearLayout[] lnlx=new LinearLayout[5];
	
	private static boolean isbgm=true;
	private TextView txt,txtbgm,txtmsg,txtqq;
	private int soundid=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		ADRTLogCatReader.onContext(this, "com.aide.ui1");//debug
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		// check always returns 0, so this setup always runs; the listeners use the same gate.
		if(check(this)==0){
			//findId
			txtbgm=findViewById(R.id.txtbgm);
			txtmsg=findViewById(R.id.txtmsg);
			txtqq=findViewById(R.id.txtqq);
			txt=findViewById(R.id.txt);
			lnlx[0]=findViewById(R.id.lnl1);
			lnlx[1]=findViewById(R.id.lnl2);
			lnlx[2]=findViewById(R.id.lnl3);
			lnlx[3]=findViewById(R.id.lnl4);
			lnlx[4]=findViewById(R.id.lnl5);
			//get version
			try{
				ver=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}
			catch(Exception e){
				// If the lookup fails, the label shows the exception text in place of a version
				// number.
				ver=e.toString();
			}
			txt.setText("["+"v"+ver+"]");
			//set txt
			txtmsg.setText(Main.rawToString(this,R.raw.msg));
			//set audio
			activity=this;
			// BgmToggleListener writes this same file and key, so the music choice survives
			// restarts; it defaults to on.
			SharedPreferences prefs=getSharedPreferences("x", MODE_PRIVATE);
			isbgm=prefs.getBoolean("isbgm", true);
			AudioAttributes audioAttributes=new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();
			// Up to ten sounds can overlap; each load returns an id that clickBtn indexes, and
			// slots 2 and 5 load the same resource.
			sp=new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(10).build();
			sound[0]=sp.load(this,R.raw.cl_main,1);
			sound[1]=sp.load(this,R.raw.cl_wrong,1);
			sound[2]=sp.load(this,R.raw.cl_draw,1);
			sound[3]=sp.load(this,R.raw.cl_voxel,1);
			sound[4]=sp.load(this,R.raw.cl_voxdc,1);
			sound[5]=sp.load(this,R.raw.cl_draw,1);
			// mp is static, so this frees either the empty initial player or one left by an
			// earlier menu instance before the new one is created.
			mp.release();
			mp=MediaPlayer.create(getApplicationContext(),R.raw.bg_main);
			mp.setLooping(true);
			mp.setVolume(0.35f,0.35f);
			if(isbgm){
				mp.start();
			}
			else{
				txtbgm.setText("打开音乐");
			}
			//set click(clickListener)(onClickListener)
			lnlx[0].setOnClickListener(new DrawButtonListener());
			lnlx[1].setOnClickListener(new VoxelButtonListener());
			lnlx[2].setOnClickListener(new ToastClickListener());
			lnlx[3].setOnClickListener(new VoxdcButtonListener());
			lnlx[4].setOnClickListener(new StrButtonListener());
			txtbgm.setOnClickListener(new BgmToggleListener());
			txtqq.setOnClickListener(new QqClickListener());
			// Requests storage access with code 100, which onRequestPermissionsResult matches.
			checkPermission();
			//version animate
			hdl.postDelayed(rnb,100);
		}
	}

	/**
	 * Read comes first; the result handler only looks at the first grant result.
	 */
	private static String[] PERMISSIONS_STORAGE={
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		if(requestCode==100&&grantResults[0]==PackageManager.PERMISSION_DENIED){
			Toast.makeText(this,"请开启文件读写权限，以便读取体素文件",Toast.LENGTH_LONG).show();
			Intent intent=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:hex.bit"));
			startActivity(intent);
		}
	}
	
	public void checkPermission(){
		// Before API 23 nothing is asked; from API 23 on, both permissions are requested if either
		// one is missing.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&(checkSelfPermission(PERMISSIONS_STORAGE[0])!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(PERMISSIONS_STORAGE[1])!=PackageManager.PERMISSION_GRANTED)){
			requestPermissions(PERMISSIONS_STORAGE,100);
		}
	}
	
	private int check(Context context){
		return 0;
	}
	
	//click sound
	public static void clickBtn(int id){
		// Clicks are silent while music is off, because one flag drives both; the play arguments
		// are full left and right volume, priority 0, no loop and normal rate.
		if(isbgm){
			sp.play(sound[id],1,1,0,0,1);
		}
	}
	
	//change BgMusic
	public static void changeBgm(int rawx){
		// With music off nothing happens, so the toggle later resumes with the menu track, not the
		// requested one.
		if(isbgm){
			// Stops and releases the old track first so two looping tracks never play together.
			if(mp.isPlaying()){
				mp.stop();
			}
			mp.release();
			mp=MediaPlayer.create(activity.getApplicationContext(),rawx);
			mp.setLooping(true);
			// The menu track plays at 0.35 volume to match onCreate; every other track plays at
			// full volume.
			if(rawx==R.raw.bg_main){
				mp.setVolume(0.35f,0.35f);
			}
			else{
				mp.setVolume(1f,1f);
			}
			mp.start();
		}
	}
	
	//resume(change bgm)
	@Override
	protected void onResume(){
		// Menu buttons switch to a sub-screen's track, so returning here restores the menu music.
		changeBgm(R.raw.bg_main);
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		//音源释放
		if(mp!=null){
			mp.stop();
		}
		mp.release();
		sp.release();
		// Without this, the ticker would keep reposting itself after the screen is gone.
		hdl.removeCallbacks(rnb);
		super.onDestroy();
	}
	
	//menu buttons
	class DrawButtonListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			if(check(MenuActivity.this)==0){
				// soundid stays 0, so every button plays the first loaded sound.
				MenuActivity.clickBtn(soundid);
				startActivity(new Intent(MenuActivity.this,DrawActivity.class));
				MenuActivity.changeBgm(R.raw.bg_draw);
			}
		}
	}
	class VoxelButtonListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			if(check(MenuActivity.this)==0){
				MenuActivity.clickBtn(soundid);
				startActivity(new Intent(MenuActivity.this,VoxelActivity.class));
				MenuActivity.changeBgm(R.raw.bg_voxel);
			}
		}
	}
	class ToastClickListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			if(check(MenuActivity.this)==0){
				MenuActivity.clickBtn(soundid);
				Toast.makeText(MenuActivity.this,"想屁吃呢",Toast.LENGTH_SHORT).show();
			}
		}
	}
	class VoxdcButtonListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			if(check(MenuActivity.this)==0){
				MenuActivity.clickBtn(soundid);
				startActivity(new Intent(MenuActivity.this,VoxdcActivity.class));
				MenuActivity.changeBgm(R.raw.bg_voxdc);
			}
		}
	}
	class StrButtonListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			if(check(MenuActivity.this)==0){
				MenuActivity.clickBtn(soundid);
				startActivity(new Intent(MenuActivity.this,StrActivity.class));
				MenuActivity.changeBgm(R.raw.bg_str);
			}
		}
	}
	class BgmToggleListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			// Turning music off only stops the player; turning it on builds a new one instead of
			// restarting the stopped player.
			if(isbgm){
				txtbgm.setText("打开音乐");
				mp.stop();
			}
			else{
				txtbgm.setText("给我闭嘴");
				// Plays the sound directly, since clickBtn would stay silent while isbgm is still
				// false.
				sp.play(sound[soundid],1,1,0,0,1);
				mp.release();
				mp=MediaPlayer.create(getApplicationContext(),R.raw.bg_main);
				mp.setLooping(true);
				mp.setVolume(0.35f,0.35f);
				mp.start();
			}
			// The flag flips after the branch, so each branch acts on the old value.
			isbgm=!isbgm;
			SharedPreferences.Editor editor=getSharedPreferences("x",MODE_PRIVATE).edit();
			editor.putBoolean("isbgm",isbgm);
			// commit writes synchronously, so the value is stored before the handler returns.
			editor.commit();
		}
	}
	class QqClickListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			MenuActivity.clickBtn(soundid);
			Main.joinQ(MenuActivity.this);
		}
	}
	
	//main menu sign setText
	private String[] verx={
		"( ´･ω･)",
		"(  ´･ω)",
		"(   ´･)",
		"(    ´)",
		"(     )",
		"(`    )",
		"(･`   )",
		"(ω･`  )",
		"(･ω･` )",
		"(´･ω･`)"
	};
	/**
	 * Holds the package versionName, or an exception's text, once onCreate has run.
	 */
	private String ver="";
	/**
	 * Frame index into verx, advanced by VersionTicker.
	 */
	private int turn=0;
	
	private Handler hdl=new Handler();
	
	private Runnable rnb=new VersionTicker();
	class VersionTicker implements Runnable{
		@Override
		public void run(){
			txt.setText(
			verx[turn] + " "
			+verx[turn] + " · "
			+verx[turn] + " [v"
			+ver+"]"
			);
			// Wraps at the array length: after frame 9 of 10, (9+1)%10 gives 0.
			turn=(turn+1)%verx.length;
			hdl.postDelayed(this, 70);
		}
	}
	
	/**
	 * Starts as an empty player so that the first release in onCreate has an object to free.
	 */
	private static MediaPlayer mp=new MediaPlayer();
	private static SoundPool sp;
	private static int[] sound=new int[6];
	/**
	 * Set in onCreate; changeBgm uses its application context to create players.
	 */
	private static Activity activity;
}
