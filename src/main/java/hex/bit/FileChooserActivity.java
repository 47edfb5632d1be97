/*
 * Lets the user browse folders starting from the storage root, pick a file and return its path to
 * the calling activity. Every navigation listener changes nowPath, the filter text instr or the
 * isStars mode, then calls relist(), which rebuilds the shown list from the folder. Favourite
 * folders are kept in star.txt, each wrapped in the "//…//" marker, and isStars switches the same
 * ListView between folder contents and favourites. Tapping a file shows a panel holding its full
 * path, and confirming sends that path back as the "path" extra through setResult.
 */
package hex.bit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class FileChooserActivity extends Activity{
	private TextView txt,txt1,txt2,txt3,txt4,txt5,txt6,txt7,txt9,txt10;
	private ListView list;
	private LinearLayout lnl;
	/**
	 * Display strings, not raw names: each carries a type prefix that item clicks strip again by a
	 * fixed character count.
	 */
	private String[] nowFilelist;
	private String SDpath,nowPath,starPath;
	private EditText edt;
	private String[] starx;
	/**
	 * When true, list positions index starx rather than nowFilelist.
	 */
	private boolean isStars=false;
	private ListAdapter adapter;
	/**
	 * Filter text, cleared at the end of every relist(), so it applies to one listing only.
	 */
	private String instr="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui1");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filechooser);
		txt=findViewById(R.id.txt);
		txt1=findViewById(R.id.txt1);
		txt2=findViewById(R.id.txt2);
		txt3=findViewById(R.id.txt3);
		txt4=findViewById(R.id.txt4);
		txt5=findViewById(R.id.txt5);
		txt5.setText("\uD83D\uDD3C返回上一级");
		txt6=findViewById(R.id.txt6);
		txt6.setText("\uD83D\uDDC2储存目录");
		txt7=findViewById(R.id.txt7);
		lnl=findViewById(R.id.lnl);
		list=findViewById(R.id.list);
		txt9=findViewById(R.id.txt9);
		txt10=findViewById(R.id.txt10);
		edt=findViewById(R.id.edt);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		SDpath=Main.SDpath;
		starPath=getApplicationContext().getExternalFilesDir("").getPath()+"/star.txt";
		nowPath=this.getIntent().getStringExtra("path");
		// Falls back to SDpath when the path is missing, does not start with SDpath, ends in "/"
		// or does not exist. The no-trailing-slash rule keeps later "/"-joining and
		// parent-trimming valid.
		if(nowPath==null||nowPath.indexOf(SDpath)!=0||nowPath.endsWith("/")||!new File(nowPath).exists()){
			nowPath=SDpath;
		}
		// If a file was passed, the chooser opens on its containing folder.
		if(!new File(nowPath).isDirectory()){
			nowPath=new File(nowPath).getParent();
		}
		relist();
		txt1.setOnClickListener(new FavoriteToggleListener());
		txt5.setOnClickListener(new ParentDirListener());
		txt6.setOnClickListener(new RootDirListener());
		list.setOnItemClickListener(new FileItemClickListener());
		list.setOnItemLongClickListener(new FileItemLongClickListener());
		lnl.setOnTouchListener(new PanelDismissTouchListener());
		txt2.setOnClickListener(new PickPathListener());
		txt3.setOnClickListener(new AddFavoriteListener());
		txt9.setOnClickListener(new FilterClickListener());
		txt10.setOnClickListener(new GoToPathListener());
		
		//输入框延迟200毫秒后再启用
		edt.setEnabled(false);
		new Handler().postDelayed(new EnableEditRunnable(),200);
	}
	private void relist(){
		txt.setText("\uD83D\uDCC2"+nowPath+"/");
		nowFilelist=new File(nowPath).list();
		// A folder that can't be read lists as empty.
		if(nowFilelist==null){
			nowFilelist=new String[0];
		}
		for(int i=0;i<nowFilelist.length;i++){
			// Names that do not contain the filter are marked with a cross and get no type icon,
			// so clicks ignore them.
			if(instr!=null&&instr.length()>0&&nowFilelist[i].indexOf(instr)==-1){
				nowFilelist[i]="\u274C"+nowFilelist[i];
				
			}else{
				String nowFilei=nowPath+"/"+nowFilelist[i];
				if(new File(nowFilei).isDirectory()){
					nowFilelist[i]="  \uD83D\uDCC1"+nowFilelist[i];
				}else if(nowFilelist[i].endsWith(".mp4")||nowFilelist[i].endsWith(".MP4")||nowFilelist[i].endsWith(".flv")||nowFilelist[i].endsWith(".FLV")||nowFilelist[i].endsWith(".AVI")||nowFilelist[i].endsWith(".avi")||nowFilelist[i].endsWith(".3GP")||nowFilelist[i].endsWith(".3gp")||nowFilelist[i].endsWith(".rmvb")||nowFilelist[i].endsWith(".RMVB")||nowFilelist[i].endsWith(".mpg")||nowFilelist[i].endsWith(".MPG")){
					nowFilelist[i]=" \uD83C\uDFAC"+nowFilelist[i];
				}else if(nowFilelist[i].endsWith(".mp3")||nowFilelist[i].endsWith(".MP3")||nowFilelist[i].endsWith(".wma")||nowFilelist[i].endsWith(".WMA")||nowFilelist[i].endsWith(".wav")||nowFilelist[i].endsWith(".WAV")){
					nowFilelist[i]=" \uD83C\uDFB5"+nowFilelist[i];
				}else if(nowFilelist[i].endsWith(".jpg")||nowFilelist[i].endsWith(".JPG")||nowFilelist[i].endsWith(".jpeg")||nowFilelist[i].endsWith(".JPEG")||nowFilelist[i].endsWith(".png")||nowFilelist[i].endsWith(".PNG")||nowFilelist[i].endsWith(".gif")||nowFilelist[i].endsWith(".GIF")||nowFilelist[i].endsWith(".bmp")||nowFilelist[i].endsWith(".BMP")||nowFilelist[i].endsWith(".ico")||nowFilelist[i].endsWith(".ICO")||nowFilelist[i].endsWith(".pic")||nowFilelist[i].endsWith(".PIC")||nowFilelist[i].endsWith(".webp")||nowFilelist[i].endsWith(".WEBP")){
					nowFilelist[i]=" \uD83D\uDDBC"+nowFilelist[i];
				}else if(nowFilelist[i].endsWith(".txt")||nowFilelist[i].endsWith(".TXT")||nowFilelist[i].endsWith(".java")||nowFilelist[i].endsWith(".JAVA")||nowFilelist[i].endsWith(".c")||nowFilelist[i].endsWith(".C")||nowFilelist[i].endsWith(".html")||nowFilelist[i].endsWith(".HTML")||nowFilelist[i].endsWith(".lua")||nowFilelist[i].endsWith(".LUA")||nowFilelist[i].endsWith(".json")||nowFilelist[i].endsWith(".JSON")){
					nowFilelist[i]=" \uD83D\uDCC3"+nowFilelist[i];
				}else if(nowFilelist[i].endsWith(".zip")||nowFilelist[i].endsWith(".rar")||nowFilelist[i].endsWith(".7z")||nowFilelist[i].endsWith(".ZIP")||nowFilelist[i].endsWith(".RAR")||nowFilelist[i].endsWith(".7Z")){
					nowFilelist[i]=" \uD83D\uDCE6"+nowFilelist[i];
				}else if(nowFilelist[i].endsWith(".vox")){
					nowFilelist[i]=" \uD83D\uDD2E"+nowFilelist[i];
				}else if(nowFilelist[i].endsWith(".mid")||nowFilelist[i].endsWith(".MIDI")){
					nowFilelist[i]=" \uD83C\uDFB9"+nowFilelist[i];//🎹
				}else if(nowFilelist[i].endsWith(".ttf")||nowFilelist[i].endsWith(".TTF")){
					nowFilelist[i]=" \uD83D\uDCAE"+nowFilelist[i];//💮
				}else{
					nowFilelist[i]=" \uD83D\uDDDE"+nowFilelist[i];
				}
			}
		}
		Arrays.sort(nowFilelist);
		adapter=new ArrayAdapter(this,R.layout.item_filelist,nowFilelist);
		list.setAdapter(adapter);
		instr="";
	}
	class FavoriteToggleListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			if(isStars==false){//不是收藏列表时打开收藏列表；反之回到文件列表
				if(new File(starPath).exists()){
					String stars=Main.FiletoString(new File(starPath));
					// Sorted before display, so a tapped position can index starx directly.
					starx=Main.getmarkStringx(stars,"//…//");
					Arrays.sort(starx);
					adapter=new ArrayAdapter(FileChooserActivity.this,R.layout.item_filelist,starx);
					list.setAdapter(adapter);
					isStars=true;
					txt.setText("点击打开收藏目录，长按取消收藏");
				}else{
					txt.setText("未找到收藏列表，暂无收藏目录");
				}
			}else{
				isStars=false;
				relist();
			}
		}
	}
	class ParentDirListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			if (!nowPath.equals(SDpath)&&!isStars&&nowPath.lastIndexOf("/")>0) {
				// Drops the last path segment, e.g. "/sdcard/a/b" becomes "/sdcard/a". This relies
				// on nowPath never ending in "/", and stops at SDpath or at a top-level folder.
				nowPath = nowPath.substring(0, nowPath.lastIndexOf("/"));
				relist();
			}
		}
	}
	class RootDirListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			isStars=false;
			nowPath=SDpath;
			relist();
		}
	}
	class FileItemClickListener implements OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id){
			if(!isStars){
				// The folder prefix is two spaces plus a two-char surrogate pair, so substring(4)
				// recovers the name. File prefixes are one space plus a pair, hence substring(3)
				// below.
				if(nowFilelist[position].startsWith("  \uD83D\uDCC1")){
					nowPath=nowPath+"/"+nowFilelist[position].substring(4);
					relist();
				}else if(!nowFilelist[position].startsWith("\u274C")){
					lnl.setVisibility(View.VISIBLE);
					txt4.setText(nowPath+"/"+nowFilelist[position].substring(3));
				}
			}else if(isStars){
				File starDir=new File(starx[position]);
				if(starDir.exists()&&starDir.isDirectory()){
					nowPath=starx[position];
					relist();
					// relist() does not read isStars, so resetting it afterwards still leaves the
					// folder view active.
					isStars=false;
				}else{
					txt.setText("文件夹不存在，长按可取消收藏");
				}
			}
		}
	}
	class FileItemLongClickListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id){
			if(isStars){
				// Removing the only favourite deletes the file instead of writing it back, then
				// returns to the storage root.
				if(starx.length==1){
					new File(starPath).delete();
					isStars=false;
					nowPath=SDpath;
					relist();
				}else{
					// Rejoins the sorted entries with the marker, then cuts out the tapped one by
					// replacing marker+entry+marker with a single marker, so the neighbours stay
					// bounded.
					String stars=Main.getmarkString(starx,"//…//").replace("//…//"+starx[position]+"//…//","//…//");
					try {
						Main.saveStringinFile(stars,starPath);
						txt.setText("已取消收藏");
					}catch (Exception e){
						txt.setText("取消收藏失败");
					}
					starx=Main.getmarkStringx(stars,"//…//");
					Arrays.sort(starx);
					adapter=new ArrayAdapter(FileChooserActivity.this,R.layout.item_filelist,starx);
					list.setAdapter(adapter);
				}
			}
			// Consumes the long press in both modes.
			return true;
		}
	}
	class PanelDismissTouchListener implements OnTouchListener{
		@Override
		public boolean onTouch(View p1,MotionEvent p2){
			// Any touch on the panel hides it and clears the favourite status message.
			txt7.setText("");
			lnl.setVisibility(View.GONE);
			return true;
		}
	}
	class PickPathListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			// txt4 is filled only by a file tap, so this returns the path last shown in the panel.
			String f=txt4.getText().toString();
			Intent data=new Intent();
			data.putExtra("path",f);
			setResult(RESULT_OK,data);
			finish();
		}
	}
	class AddFavoriteListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			File file=new File(starPath);
			String stars="";
			if(file.exists()){
				stars=Main.FiletoString(file);
				// Matching on the marker-wrapped path avoids prefix hits, e.g. "/sdcard/a" inside
				// "/sdcard/ab". A new file starts and ends with a marker, e.g.
				// "//…///sdcard/a//…//". Appending "/sdcard/b//…//" keeps every entry bounded on
				// both sides.
				if(stars.indexOf("//…//"+nowPath+"//…//")!=-1){
					txt7.setText("已收藏当前目录");
					return;
				}else{
					stars=stars+nowPath+"//…//";
				}
			}else{
				stars="//…//"+nowPath+"//…//";
			}
			try {
				Main.saveStringinFile(stars,starPath);
				txt7.setText("已收藏当前目录");
			}catch (Exception e){
				txt7.setText("收藏失败");
			}
		}
	}
	class FilterClickListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			String instr1=edt.getText().toString();
			// Empty input leaves the listing unchanged; the filter already lapses after each
			// relist().
			if(instr1!=null&&instr1.length()>0){
				instr=instr1;
				relist();
			}
		}
	}
	class GoToPathListener implements OnClickListener{
		@Override
		public void onClick(View p1){
			String gotoPath=edt.getText().toString();
			// Needs an existing directory without a trailing slash. Unlike onCreate, it does not
			// require the path to lie under SDpath.
			if(gotoPath!=null&&gotoPath.length()>0&&!gotoPath.endsWith("/")&&new File(gotoPath).exists()&&new File(gotoPath).isDirectory()){
				nowPath=gotoPath;
				relist();
			}else{
				txt.setText("文件不存在，或文件存在但不是文件夹，或路径尾包含斜杠“/”符号");
			}
		}
	}
	/**
	 * Posted 200 ms after onCreate to re-enable the input box disabled there.
	 */
	class EnableEditRunnable implements Runnable{
		@Override
		public void run(){
			edt.setEnabled(true);
		}
	}
}
