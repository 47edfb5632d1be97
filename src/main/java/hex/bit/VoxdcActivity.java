/*
 * Turns a .vox voxel file into per-layer images. A path is checked, the SIZE, XYZI and RGBA chunks
 * are read into a color grid, and each Z layer is drawn in one of two ways: as a flat numbered
 * grid sheet with a color tally (mode 0), or stacked onto one shared bitmap as a 3D block view
 * (mode 1). The three action buttons set mode, canvasSize, issaved and the bitmap buffer, then
 * call startParsing, which hands control to ParseVoxRunnable. That runnable is a step machine
 * reposted on the main-thread Handler: it finds the chunks, fills voxels, draws one layer per tick
 * (writing a PNG when issaved), then restores the UI. While ising is set, the buttons stay
 * disabled and the back key is swallowed.
 */
package hex.bit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoxdcActivity extends Activity {
    
    /**
     * Chunk ids searched for in the file. fileBytes holds the whole file, data the 4-byte voxel
     * records of the XYZI chunk, and paletteBytes the palette slice read in step 0.
     */
    private byte[] sizeTag= new byte[] {'S','I','Z','E'},
                   xyziTag=new byte[] {'X','Y','Z','I'},
                   rgbaTag=new byte[] {'R','G','B','A'},
                   fileBytes, data, paletteBytes;

    /**
     * ising is true from startParsing until the final step. issaved makes each layer be written to
     * disk. isBackgroundDrawn lets mode 1 paint its background and guides once per run. isturn
     * mirrors each layer as voxels are stored.
     */
    private boolean ising=false, issaved, isBackgroundDrawn, isturn=true;

    /**
     * Indexed [z][x * sizeY + y]. Each cell holds an opaque ARGB color, and 0 marks an empty cell;
     * no stored color can equal 0 because its alpha is always 0xFF.
     */
    private int[][] voxels;

    /**
     * step selects the phase of ParseVoxRunnable and count is the next layer to draw. size and
     * cellSize are the grid extent in cells and the pixels per cell.
     */
    private int sizeX, sizeY, sizeZ,
                count, step,
                mode, size, cellSize,
                canvasSize=1800;
    
    private String path, name, colorCounts;

    private EditText pathInput;
    private TextView txt, txt11,
                     txt1, txt2, txt3,
                     txt12, txt13;
    
    private ImageView img;
    
    private int soundid=3;
    
    /**
     * In mode 1 every layer is drawn onto bitmapBuffer, so the layers accumulate; draw stores its
     * result back here.
     */
    private Bitmap bitmap,bitmapBuffer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ADRTLogCatReader.onContext(this,"com.aide.ui1");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voxdc);
		// check returns 0 for any context, so this setup always runs.
		if (check(this) == 0) {
        
			pathInput = findViewById(R.id.edt);
		
        	txt11= findViewById(R.id.txt11);
        	txt = findViewById(R.id.txt); 
        	txt1 = findViewById(R.id.txt1);
        	txt2 = findViewById(R.id.txt2);
        	txt3 = findViewById(R.id.txt3);
			txt12 = findViewById(R.id.txt12);     
			txt13 = findViewById(R.id.txt13);     
			
        	img=findViewById(R.id.img);     
        
        	// isturn starts true, so only txt12, which turns it off, starts enabled; the two turn
        	// listeners swap which one is enabled.
        	txt13.setEnabled(false);
        	txt11.setOnClickListener(new OpenFileChooserListener());
        	txt1.setOnClickListener(new PreviewLoadListener());
        	txt2.setOnClickListener(new ExportFramesListener());
        	txt3.setOnClickListener(new ExportRenderedListener());
			txt12.setOnClickListener(new DisableTurnListener());
			txt13.setOnClickListener(new EnableTurnListener());
			
			pathInput.setEnabled(false);
			// The path box becomes usable only after 200 ms, when EnableInputRunnable runs on the
			// main thread.
			new Handler().postDelayed(new EnableInputRunnable(), 200);
			
		}
    }
    
    /**
     * Left-pads n with zeros to demil characters: fillnum(7, 3) gives "007", while fillnum(1234,
     * 3) stays "1234".
     */
    private String fillnum(int n,int demil) {
        String s=""+n;
        while(s.length()<demil) {s="0"+s;}
        return s;
    }
    
    class EnableInputRunnable implements Runnable {

        @Override
        public void run() {
		pathInput.setEnabled(true);
		}

    } 
    
	// Little-endian int whose highest byte is at index n
	private int bytesToInt(byte[] bArr,int n) {
		
		// Example: bytes 0x10, 0x00, 0x00, 0x00 at n-3..n give 16. Each lower byte is moved to the
		// top and then down with >>>, so its sign bit cannot spread into the other bytes.
		return (((bArr[n] << 24)
			   + ((bArr[n - 1] << 24) >>> 8)
			   + ((bArr[n - 2] << 24) >>> 16)
			   + ((bArr[n - 3] << 24) >>> 24)));
			   
	}
	
	/**
	 * Loads the whole file and starts the step machine at step 0 only when the file is longer than
	 * four bytes and begins with "VO". Every failure shows the same read-failure message and
	 * leaves the buttons enabled.
	 */
	private void startParsing() {
		
		path = pathInput.getText().toString();
		
		if (path==null || path.length() <= 0) {
			
			txt.setText("文件读取失败，请选择vox文件");
			
		} else {
			
			File f = new File(path);
			
			if (!f.exists()) {
				
				txt.setText("文件读取失败，请选择vox文件");
				
			} else {
				
				fileBytes = Main.Filetobytex(f);
				
				if(fileBytes.length <= 4||fileBytes[0]!='V'||fileBytes[1]!='O'){
					
					txt.setText("文件读取失败，请选择vox文件");
					
				} else {
					txt.setText("正在解析……");
					step = 0;
					// The buttons stay disabled until the final step or a parse failure re-enables
					// them.
					ising = true;
					txt1.setEnabled(false);
					txt2.setEnabled(false);
					txt3.setEnabled(false);
					
					// Parsing runs on the main thread in short ticks, so the status text can
					// update between them.
					handler.postDelayed(parseRunnable, 1);
				}
			}
		}
	}
    
    class OpenFileChooserListener implements View.OnClickListener {

        @Override
        public void onClick(View p1) {
		if (check(VoxdcActivity.this) == 0) {
		MenuActivity.clickBtn(soundid);
		
		Intent fileChooser=new Intent(VoxdcActivity.this,
									  FileChooserActivity.class);
									  
		// The current path is passed to the chooser; its reply arrives in onActivityResult under
		// request code 1.
		fileChooser.putExtra("path", pathInput.getText().toString());
	
		VoxdcActivity.this.startActivityForResult(fileChooser, 1);
		
    }
}

    }
    
    class PreviewLoadListener implements View.OnClickListener {

        @Override
        public void onClick(View p1) {
            if (check(VoxdcActivity.this) == 0) {
				MenuActivity.clickBtn(soundid);
            
				// Preview uses the 3D view on a fresh 3000 px buffer and saves nothing, so the
				// result is only shown in img.
				canvasSize = 3000;
            
				isBackgroundDrawn = false;
            
				bitmapBuffer = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
            
				mode=1;
    	    
				issaved=false;
    	
				startParsing();
    	
			}
        }
    }
    
    class ExportFramesListener implements View.OnClickListener {

        @Override
        public void onClick(View p1) {
            if (check(VoxdcActivity.this) == 0) {
				MenuActivity.clickBtn(soundid);
            
				SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
		
				// name is "v" plus a 14-digit timestamp; step 0 appends it directly onto the .vox
				// path to form the output folder.
				name="v"+format.format(new Date()); 
	
				// Flat sheets use 1800 px for the grid, and draw adds a margin for labels and the
				// tally.
				canvasSize = 1800;

				mode=0;
            
				issaved=true;
    	
				startParsing();
			}
        }
    }
    
    class ExportRenderedListener implements View.OnClickListener {

        @Override
        public void onClick(View p1) {
            if (check(VoxdcActivity.this) == 0) {
				MenuActivity.clickBtn(soundid);
           
				SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
				
				name="v"+format.format(new Date()); 
	
				canvasSize = 3000;
           
				isBackgroundDrawn = false;

				// A new buffer per run keeps layers from an earlier render out of this one.
				bitmapBuffer = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
	
				mode=1;
			
				issaved=true;
    	
				startParsing();
			}
		}
	}
			
	class DisableTurnListener implements View.OnClickListener {

		@Override
		public void onClick(View p1) {

			MenuActivity.clickBtn(soundid);
			txt12.setEnabled(false);
			txt13.setEnabled(true);
			isturn=false;
			
		}
	}
	
	class EnableTurnListener implements View.OnClickListener {

		@Override
		public void onClick(View p1) {

			MenuActivity.clickBtn(soundid);
			txt12.setEnabled(true);
			txt13.setEnabled(false);
			isturn=true;
			
		}
	} 
	/**
	 * Returns 0 for any context, so every check(...) == 0 guard passes.
	 */
	private int check(Context context) {
 		return 0;
	}
	
	private Handler handler = new Handler();
 
    /**
     * This single instance is reposted after each step and removed with removeCallbacks when
     * parsing ends or fails.
     */
    private Runnable parseRunnable = new ParseVoxRunnable();
    
    class ParseVoxRunnable implements Runnable {

        @Override
        public void run() {
            if (step == 0) {
				int sizePosition=Main.btxIndexOf(fileBytes,sizeTag,0,4);
				
				int xyziPosition=Main.btxIndexOf(fileBytes,xyziTag,0,4);
			
				// The SIZE content (x, y, z as little-endian ints) starts 12 bytes after the tag,
				// past the content-size and children-size fields, so sizeX ends at offset 15,
				// sizeY at 19 and sizeZ at 23.
				sizeX=bytesToInt(fileBytes,sizePosition+12+3);
			
				sizeY=bytesToInt(fileBytes,sizePosition+12+3+4);
			
				sizeZ=bytesToInt(fileBytes,sizePosition+12+3+8);
                
				// The XYZI content size sits at tag+4..tag+7. Subtracting 4 drops the voxel-count
				// int, leaving the record bytes, which start at tag+16. Example: 100 voxels give a
				// content size of 404 and a chunkSize of 400.
				int chunkSize= bytesToInt(fileBytes,xyziPosition+7) -4;
                
				try{
                    data = Main.subbtx(fileBytes, xyziPosition + 12 + 4,
                            xyziPosition + 12 + 4 + chunkSize - 1);
			
				} catch (Exception e) {
					// A slice outside the file ends the run here, with the buttons restored and no
					// repost.
					ising = false;
					txt1.setEnabled(true);
					txt2.setEnabled(true);
					txt3.setEnabled(true);
					txt.setText("文件读取失败，请选择vox文件");
					handler.removeCallbacks(parseRunnable);
					return;
					
                }
                
				// The RGBA search starts past the voxel records.
				int rgbaPosition= Main.btxIndexOf(fileBytes,rgbaTag,xyziPosition+chunkSize+12+3,1);
			
				chunkSize=bytesToInt(fileBytes,rgbaPosition+7);
			
				try{
                    // Starting at +8 rather than +12 keeps the 4-byte children-size field in front
                    // of the palette. As a result, paletteBytes[i * 4] is entry i - 1 of the
                    // content, and palette index i reads entry i - 1.
                    paletteBytes = Main.subbtx(fileBytes, rgbaPosition + 8,
                            rgbaPosition + 12 + chunkSize - 1);
			
				} catch (Exception e) {
					ising = false;
					txt1.setEnabled(true);
					txt2.setEnabled(true);
					txt3.setEnabled(true);
					txt.setText("文件读取失败，请选择vox文件");
					handler.removeCallbacks(parseRunnable);
					return;
				}
				
				if(issaved){
					// The folder name is path + name with no separator, so it sits beside the file
					// and starts with the file's full name.
					String turl=path+name;
					File file1= new File(turl);
					file1.mkdirs();
				}
                
				step++;
				count=0;
                
				// A fresh grid is made for each run, with every cell starting at 0 (empty).
				voxels = new int[sizeZ][sizeX*sizeY];
				
                handler.postDelayed(parseRunnable, 1);
			} else if (step == 1) {
				// each voxel entry is 4 bytes: x, y, z, palette index
				for (int i=0;i<data.length/4;i++) {
					// <<24>>>24 reads each byte as 0..255. With isturn the flat index is reversed:
					// for sizeX = sizeY = 10, x = 0, y = 0 lands at 99, the cell of x = 9, y = 9,
					// so each layer turns half a circle. The color is 0xFF000000 plus the palette
					// R, G and B at bits 16, 8 and 0.
					voxels[data[i*4+2]<<24>>>24]
						[(isturn?sizeX*sizeY-(data[i*4+0]<<24>>>24)*sizeY-(data[i*4+1]<<24>>>24)-1:
							(data[i*4+0]<<24>>>24)*sizeY+(data[i*4+1]<<24>>>24))]
						=0xFF000000+
						(paletteBytes[(data[i*4+3]<<24>>>24)*4  ]<<24>>>8  )+
						(paletteBytes[(data[i*4+3]<<24>>>24)*4+1]<<24>>>16 )+
						(paletteBytes[(data[i*4+3]<<24>>>24)*4+2]<<24>>>24 );
				}
				// cellSize fits the larger of sizeX and sizeY into canvasSize, and size counts the
				// whole cells that fit: 1800 px and 32 voxels give 56 px and 32 cells. The mode 1
				// branch of draw overwrites both.
				cellSize = canvasSize/(sizeX>sizeY?sizeX:sizeY);
				size = canvasSize / cellSize;
				step++;
				handler.postDelayed(parseRunnable, 1);
			} else if (step == 2) {
				// One layer is drawn per tick, starting at z = 0; saved files are numbered from
				// 001.
				if (count < sizeZ) {
					if(issaved){
						Main.saveFilebyBitmap(draw(count), path+name+"/"+fillnum(1+count,3)+".png");
					} else {
						draw(count);
					}
					count++;
					txt.setText("分解："+count+"/"+sizeZ);
					handler.postDelayed(parseRunnable, 1);
				} else {
					step++;
					handler.postDelayed(parseRunnable, 1);
				}
			} else{
				// Final step: release the UI, then report completion and, when saving, the output
				// folder.
				ising = false;
				txt1.setEnabled(true);
				txt2.setEnabled(true);
				txt3.setEnabled(true);
				txt.setText("完毕");
				if(issaved){
					txt.append("，已保存至文件夹\n"+path+name);
				}
				handler.removeCallbacks(parseRunnable);

            }      
        }
    }
    
    /**
     * Draws layer h, shows it in img and returns it. Mode 0 builds a new sheet per layer; mode 1
     * adds the layer onto the shared buffer, so the model builds up from the bottom.
     */
    private Bitmap draw(int h) {
        if(mode==0){
			// The extra 400 px to the right and 300 px below hold the row numbers, the tally, the
			// column numbers and the label.
			bitmap = Bitmap.createBitmap(canvasSize + 400, canvasSize + 300, Bitmap.Config.ARGB_8888);
		} else{
			bitmap=bitmapBuffer;
		}
		int x,y;
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bitmap);
        
   		if (mode==0) {
			canvas.drawColor(Color.WHITE);
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(1);
			for (int i = 0; i < size; i++) {
				canvas.drawLine(0, i * cellSize, canvasSize, i * cellSize, paint); 
				canvas.drawLine(i * cellSize, 0, i * cellSize, canvasSize, paint); 
			}
			
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(1);
			paint.setTextSize(cellSize);
			
			// The label names the PNG this sheet is saved as.
			canvas.drawText("["+fillnum(h + 1, 3)+".png]", 0, canvasSize + 200, paint); 
			for (y = 0; y < sizeY; y++) {
				canvas.drawText(fillnum(y + 1, 3), sizeX * cellSize, y * cellSize + cellSize, paint);
			}
            for (x = 0; x < sizeX; x++) {
				canvas.save();
				// Column numbers are drawn rotated 90 degrees below the model; row numbers run
				// down its right edge.
				canvas.translate(x * cellSize, sizeY * cellSize);
                canvas.rotate(90);
                canvas.drawText(fillnum(x + 1, 3), 0, 0, paint);
				canvas.restore();
            }
			
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(3);
            // Heavy lines mark the bottom and right edges of the model area.
            canvas.drawLine(0, sizeY * cellSize, sizeX * cellSize, sizeY * cellSize, paint); 
			canvas.drawLine(sizeX * cellSize, 0, sizeX * cellSize, sizeY * cellSize, paint); 
			
			// per-color tally stored as ".color,count.color,count."
			colorCounts = ".";
			for (x = 0; x < sizeX; x++) {
				for (y = 0; y < sizeY; y++) {
					if (voxels[h][x * sizeY + y] != 0) {
						// Searching for "." + color + "," matches a whole entry, so one color is
						// never found inside another; colors are negative ints because their alpha
						// is 0xFF. Example: ".-65536,3." becomes ".-65536,4." on the next hit.
						int n = colorCounts.indexOf("."+voxels[h][x * sizeY + y]+",");
						if (n == -1) {
							colorCounts = colorCounts + "" + voxels[h][x * sizeY + y] + ",1.";
						} else {
							// n moves past the comma to the count, which is parsed up to the next
							// "." and replaced with that count plus one.
							n = colorCounts.indexOf(",", n) + 1;
							int m = Integer.parseInt(colorCounts.substring(n, colorCounts.indexOf(".", n)));
							colorCounts = colorCounts.substring(0, n) + (m + 1) + colorCounts.substring(colorCounts.indexOf(".", n));
						}
						paint.setColor(voxels[h][x * sizeY + y]); 
                        paint.setStrokeWidth(cellSize);
                        // A line as thick as the cell, drawn down its center, fills the cell; four
                        // black strokes then outline it.
                        canvas.drawLine(x * cellSize + cellSize / 2, y * cellSize, x * cellSize + cellSize / 2, y * cellSize + cellSize, paint); 
						paint.setColor(Color.BLACK);
						paint.setStrokeWidth(2);
                        canvas.drawLine(x * cellSize, y * cellSize, x * cellSize + cellSize, y * cellSize, paint); 
                        canvas.drawLine(x * cellSize, y * cellSize, x * cellSize, y * cellSize + cellSize, paint);
                        canvas.drawLine(x * cellSize + cellSize, y * cellSize, x * cellSize + cellSize, y * cellSize + cellSize, paint); 
                        canvas.drawLine(x * cellSize, y * cellSize + cellSize, x * cellSize + cellSize, y * cellSize + cellSize, paint);
                    }
                }
            }
			// Legend: one swatch per color in first-seen order, stacked cellSize + 5 px apart to
			// the right of the grid, each followed by its count.
			if (!colorCounts.equals(".")) {
				int n = 0;
				int m=0;
				while(m!=-1){
					int start = colorCounts.indexOf(".", m) + 1;
                    paint.setColor(Integer.parseInt(colorCounts.substring(start, colorCounts.indexOf(",", start))));
					paint.setStrokeWidth(cellSize);
					canvas.drawLine(canvasSize + 150 + cellSize / 2, n * (5+cellSize), canvasSize + 150 + cellSize / 2, n * (5+cellSize) + cellSize, paint);
					m=colorCounts.indexOf(",", start) + 1;

                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(1);
                    canvas.drawText(colorCounts.substring(m, colorCounts.indexOf(".", m)), canvasSize + 150 + cellSize / 2 + cellSize, n * (5+cellSize) + cellSize, paint);
					// When no "," follows m, this entry was the last and the loop stops.
					if (colorCounts.indexOf(",", m) == -1) {
						m = -1;
					}
					n++;
                }
            }
            
        } else {
            // The cube edge fits the largest of the three dimensions into two thirds of
            // canvasSize. Example: 3000 px and a size of 32 give a cellSize of 62, an extent of
            // 1984 and a canvasSize of 2976; the next layer then yields the same values.
            size = (sizeX > sizeY ? sizeX : sizeY);
			size = (size > sizeZ ? size : sizeZ);
            cellSize = canvasSize / 3 * 2 / size;
			int extent = cellSize * size;
			canvasSize = extent / 2 * 3;
            
			// This runs once per run; the preview keeps a transparent background and draws no
			// guides.
			if(!isBackgroundDrawn){
				if(issaved) canvas.drawColor(Color.WHITE);
				isBackgroundDrawn = true;
            
				paint.setColor(Color.LTGRAY);
				paint.setStrokeWidth(1);
				if(issaved) {
					// Gray guides on three faces of the cube: a square of edge extent and two
					// sheared faces, with each diagonal step worth half a cell.
					for (int i = 0; i < size; i++) {
						canvas.drawLine(i * cellSize, 0, i * cellSize, extent, paint);
						canvas.drawLine(0, i * cellSize, extent, i * cellSize, paint);
						canvas.drawLine(extent + i * cellSize / 2, i * cellSize / 2, extent + i * cellSize / 2, (i * cellSize / 2 + extent), paint);
						canvas.drawLine(extent + i * cellSize / 2, (i * cellSize / 2 + extent), i * cellSize / 2, (i * cellSize / 2 + extent), paint);
						canvas.drawLine(i * cellSize, extent, (i * cellSize + extent / 2), (extent + extent / 2), paint);
						canvas.drawLine(extent, (i * cellSize), (extent + extent / 2), (i * cellSize + extent / 2), paint);
					}

					paint.setColor(Color.BLACK);
					paint.setStrokeWidth(2);
					canvas.drawLine(extent, extent, extent, 0, paint);
					canvas.drawLine(extent, extent, 0, extent, paint);
					canvas.drawLine(extent, extent, canvasSize, canvasSize, paint);

					// These lines outline the model's own sizeX by sizeY by sizeZ box inside the
					// cube.
					canvas.drawLine(extent - cellSize * sizeX, extent - cellSize * sizeZ, extent - cellSize * sizeX, extent, paint);
					canvas.drawLine(extent - cellSize * sizeX, extent - cellSize * sizeZ, extent, extent - cellSize * sizeZ, paint);
					canvas.drawLine(extent + cellSize * sizeY / 2 - cellSize * sizeX, extent + cellSize * sizeY / 2, extent - cellSize * sizeX, extent, paint);
					canvas.drawLine(extent + cellSize * sizeY / 2 - cellSize * sizeX, extent + cellSize * sizeY / 2, extent + cellSize * sizeY / 2, extent + cellSize * sizeY / 2, paint);
					canvas.drawLine(extent + cellSize * sizeY / 2, extent + cellSize * sizeY / 2 - cellSize * sizeZ, extent, extent - cellSize * sizeZ, paint);
					canvas.drawLine(extent + cellSize * sizeY / 2, extent + cellSize * sizeY / 2 - cellSize * sizeZ, extent + cellSize * sizeY / 2, extent + cellSize * sizeY / 2, paint);
				}
			
			}
			
			Path p = new Path();
			paint.setStrokeWidth(2);
			int X,Y;
			// Rows with larger y lie lower and further right and are drawn later, so they cover
			// earlier rows.
			for (y = 0; y < sizeY; y++) {
				for (x = 0; x < sizeX; x++) {
					if (voxels[h][x * sizeY + y] != 0) {
						// Screen center of the front face: x moves left a full cell, y moves right
						// and down half a cell, and layer h moves up a full cell.
						X=extent - x * cellSize + y * cellSize / 2;
						Y=extent + y * cellSize / 2 - h * cellSize;
						
						paint.setColor(voxels[h][x * sizeY + y]);
						paint.setStyle(Paint.Style.FILL);

						p.reset();
						p.moveTo(X-cellSize / 2, Y-cellSize / 2);
						p.rLineTo(cellSize, 0);
						p.rLineTo(0,cellSize);
						p.rLineTo(-cellSize,0);
						p.close();
						canvas.drawPath(p, paint);

						// The left side face is 10 darker and the top face 10 lighter than the
						// front face.
						paint.setColor(reColor(voxels[h][x * sizeY + y], 10, true));
						p.reset();
						p.moveTo(X-cellSize, Y-cellSize);
						p.rLineTo(cellSize/2,cellSize/2);
						p.rLineTo(0,cellSize);
						p.rLineTo(-cellSize/2,-cellSize/2);
						p.close();
						canvas.drawPath(p, paint);

						paint.setColor(reColor(voxels[h][x * sizeY + y], 10, false));
						p.reset();
						p.moveTo(X-cellSize, Y-cellSize);
						p.rLineTo(cellSize/2,cellSize/2);
						p.rLineTo(cellSize,0);
						p.rLineTo(-cellSize/2,-cellSize/2);
						p.close();
						canvas.drawPath(p, paint);
                        
                        // Only saved renders switch to a black outline. Otherwise the three edge
                        // lines below use the top face's color.
                        if(issaved){
						paint.setColor(Color.BLACK);
						paint.setStyle(Paint.Style.STROKE);
			
						p.reset();
						p.moveTo(X-cellSize, Y-cellSize);
						p.rLineTo(cellSize,0);
						p.rLineTo(cellSize/2,cellSize/2);
						p.rLineTo(0,cellSize);
						p.rLineTo(-cellSize,0);
						p.rLineTo(-cellSize/2,-cellSize/2);
						p.close();
						canvas.drawPath(p, paint);
						} 
                        
						canvas.drawLine(X-cellSize/2, Y-cellSize/2, X-cellSize, Y-cellSize, paint);
						canvas.drawLine(X-cellSize/2, Y-cellSize/2, X-cellSize/2, Y+cellSize/2, paint);
						canvas.drawLine(X-cellSize/2, Y-cellSize/2, X+cellSize/2, Y-cellSize/2, paint);
                        
                        
					}
				}	
        	}
			
		}
		
		// Keeps the drawn bitmap so the next mode 1 layer draws onto it.
		bitmapBuffer=bitmap;
			
		img.setImageBitmap(bitmap);
		
		return bitmap;
	}

	/**
	 * Shifts r, g and b by reColor, darkening when fc is true and lightening otherwise, clamped to
	 * 0..255, with alpha forced to 0xFF. Example: 0xFF0A6496 darkened by 10 gives 0xFF005A8C.
	 */
	private static int reColor(int color, int reColor, boolean fc) {

		// color<<8>>>24 isolates bits 16..23 as 0..255; g and b use the same shift pattern.
		int r = color<<8>>>24;
        int g = color<<16>>>24;
        int b = color<<24>>>24;

		if (fc) {
			r-=reColor;
			if (r < 0) {
				r = 0;
			}
			g-=reColor;
			if (g < 0) {
				g = 0;
			}
			b-=reColor;
			if (b < 0) {
				b = 0;
			}
		} else {
			r+=reColor;
			if (r > 255) {
				r = 255;
			}
			g+=reColor;
			if (g > 255) {
				g = 255;
			}
			b+=reColor;
			if (b > 255) {
				b = 255;
			}
		}
		return 0xFF000000+(r<<16)+(g<<8)+b;
	} 

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1, from the file chooser, is handled; its "path" extra replaces the
		// text in the path box.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
            {
                case 1:
                    pathInput.setText(data.getStringExtra("path"));
                    break;
            }
		}
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While parsing, the back key is consumed, so the activity is not left mid-run.
		if (keyCode == KeyEvent.KEYCODE_BACK && ising) {
		    return true;
		} 
		return super.onKeyDown(keyCode, event);
    }
	    
}
