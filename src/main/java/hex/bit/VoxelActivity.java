package hex.bit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The screen that drives Voxel: Voxel reads and writes these static members while it parses a
 * model and encodes it.
 */
public class VoxelActivity extends Activity{
	public static TextView txtpath,txtgo;
	public static ImageView img;
	public static boolean ising=false,hasdata=false;
	//area size, first layer, number of layers
	public static int[] iall=new int[3];
	public static String sall,savepath,datapath;
	private static TextView txt;
	private TextView txtsenior,txtshow,txtcopy,txtsend,txtmsg,txtlua,txtclose;
	private EditText[] edt=new EditText[3];
	private LinearLayout lnl;
	private boolean isshow=false;
	private String path;
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	@Override
	protected void onCreate(Bundle savedInstanceState){
		ADRTLogCatReader.onContext(this,"com.aide.ui1");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voxel);
		StrictMode.VmPolicy.Builder builder=new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		if(check(this)==0){
			txt=findViewById(R.id.txt);
			txtpath=findViewById(R.id.txtpath);
			txtsenior=findViewById(R.id.txtsenior);
			txtgo=findViewById(R.id.txtgo);
			txtshow=findViewById(R.id.txtshow);
			txtcopy=findViewById(R.id.txtcopy);
			txtsend=findViewById(R.id.txtsend);
			txtmsg=findViewById(R.id.txtmsg);
			txtlua=findViewById(R.id.txtlua);
			txtclose=findViewById(R.id.txtclose);
			img=findViewById(R.id.img);
			lnl=findViewById(R.id.lnl);
			edt[0]=findViewById(R.id.edt1);
			edt[1]=findViewById(R.id.edt2);
			edt[2]=findViewById(R.id.edt3);
			ising=false;
			hasdata=false;
			sall=null;
			savepath=null;
			datapath=getApplicationContext().getExternalFilesDir("").getPath()+"/data";
			txtmsg.setText(Main.rawToString(this,R.raw.msg_voxel));
			txtpath.setOnClickListener(new OpenFileListener());
			txtsenior.setOnClickListener(new SeniorListener());
			txtgo.setOnClickListener(new GenerateListener());
			txtshow.setOnClickListener(new ShowLuaListener());
			txtcopy.setOnClickListener(new CopyLuaListener());
			txtsend.setOnClickListener(new ShareLuaListener());
			txtclose.setOnTouchListener(new HideLuaTouchListener());
		}
	}
	//status line
	public static void showMessage(String msg){
		txt.setText(msg);
	}
	private void playClickSound(boolean b){
		if(b){
			MenuActivity.clickBtn(3);
		}else{
			MenuActivity.clickBtn(1);}
	}
	private int check(Context ctx){
		return 0;
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		if(resultCode==Activity.RESULT_OK&&requestCode==1){
			path=data.getStringExtra("path");
			txtpath.setText(path);
			ising=true;
			hasdata=false;
			Voxel.get(path);}}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back closes the script panel first, and is swallowed while a run is going.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(isshow){
				txtlua.setText("");
				lnl.setVisibility(LinearLayout.GONE);
				isshow=false;
				return true;
			}else if(ising){
				return true;}
			}
		return super.onKeyDown(keyCode,event);}
	class OpenFileListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				Intent it=new Intent(VoxelActivity.this,FileChooserActivity.class);
				it.putExtra("path",path);
				startActivityForResult(it,1);}}}
	class SeniorListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			playClickSound(true);
			int vis=edt[0].getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE;
			for(EditText e:edt){
				e.setVisibility(vis);}}}
	class GenerateListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(check(VoxelActivity.this)==0){
				if(ising||!hasdata){
					playClickSound(false);
					return;}
				try{
					for(int i=0;i<3;i++){
						iall[i]=Integer.parseInt(edt[i].getText().toString().trim());}
				}catch(NumberFormatException e){
					showMessage("请在高级设置中填写整数");
					playClickSound(false);
					return;}
				if(iall[0]<1){
					showMessage("区域大小不可小于1");
					playClickSound(false);
					return;}
				playClickSound(true);
				Main.hideInputMethod(VoxelActivity.this);
				savepath=getApplicationContext().getExternalFilesDir("").getPath()+"/luaVoxel"+sdf.format(new Date())+".txt";
				// Voxel appends each area's codes to the data file, so it starts empty.
				new File(datapath).delete();
				ising=true;
				txtgo.setText("正在生成…");
				txtgo.setEnabled(false);
				Voxel.getlua(VoxelActivity.this,Main.rawToIntx(VoxelActivity.this,R.raw.zsi_rgb,16),Main.rawToIntx(VoxelActivity.this,R.raw.zsi_id,10),iall[0]);}}}
	class ShowLuaListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(sall==null||sall.length()<1||ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				Main.hideInputMethod(VoxelActivity.this);
				lnl.setVisibility(LinearLayout.VISIBLE);
				txtlua.setText(sall);
				isshow=true;}}}
	class CopyLuaListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(sall==null||sall.length()<1||ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				ClipboardManager cb=(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cb.setText(sall);
				showMessage("已复制");}}}
	class ShareLuaListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising||savepath==null||!new File(savepath).isFile()){
				playClickSound(false);
			}else{
				playClickSound(true);
				Intent shareIntent=new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(savepath)));
				shareIntent.setType("*/*");
				startActivity(Intent.createChooser(shareIntent,"分享到："));}}}
	class HideLuaTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View p1,MotionEvent p2){
			playClickSound(true);
			txtlua.setText("");
			lnl.setVisibility(LinearLayout.GONE);
			isshow=false;
			return true;}}
}
