/*
 * Measures how alike two RC4 S-boxes end up after being keyed, and draws the results with
 * Processing. Each drawn frame after the first runs 10000 trials. Each trial keys one pair of
 * boxes from independent random keys and another pair from keys that share their first four
 * entries. Each pair then runs 256 generator swaps, and the per-position absolute difference is
 * folded into a running mean at each of the four stages. draw renders the means as hue grids and
 * line plots, and mousePressed toggles looping, places plot cursors or resets everything.
 */
import processing.core.PApplet;

public class rc4_4_17 extends PApplet {

	/**
	 * The two S-boxes compared position by position, and the 16-entry keys that schedule them.
	 */
	int[] sboxA, sboxB, sboxScratch1, sboxScratch2, keyScratch, keyA, keyB;

	// differences: array
	float[] diffScratch0,diffA, diffB, diffC, diffD, diffScratch1;

	/**
	 * loopi/loopj drive sboxA's schedule and loopi1/loopj1 sboxB's. count and total both advance
	 * once per trial, and count divides the running means. graph1val and graph2val hold cursor x
	 * positions, with 0 meaning no cursor.
	 */
	int loopi, loopj, loopi1, loopj1, count, count1, total, graph1val, graph2val;
	/**
	 * firstcall makes the next draw skip the trials, so the first frame, or the frame after a
	 * reset, shows zeroed grids.
	 */
	boolean loopon, firstcall;



	public void setup(){
	  textFont(
	    loadFont("CourierNew36.vlw"),12 );
	  size(900, 650);
	  background(0);
	  noStroke();
	  // After this, draw runs only on a mouse-triggered redraw until a click turns looping on.
	  noLoop();
	  
	  graph1val = graph2val = 0;

	  loopon = false;
	  firstcall = true;
	  
	  frameRate(30); 
	  

	
	  count = count1 = total = 0;
	  
	  colorMode(HSB);
	  
	  // The arrays already exist because the constructor calls initArrays before Processing runs
	  // setup.
	  for(int i=0; i<256; i++) diffScratch1[i] = diffA[i] = diffB[i] = diffC[i] = diffD[i] = diffScratch0[i] = 0.0f;
	  
	}

	public void draw(){

	  if (!firstcall){
	   // 10000 trials per frame, each contributing one sample to all four means.
	   for(int i=0; i<10000; i++) {
	     total++;
	    for(int n = 0; n < 256; n++) {
	        sboxB[n] = n;
      sboxA[n] = n;
    }

	  for(int n = 0; n < 16; n++) {
          // random(255) yields floats in [0,255), so key entries range 0..254.
          keyA[n] = (int)random(255);
      keyB[n] = (int)random(255);
    }

    loopi = loopj = loopi1 = loopj1 = 0;
    

    count++;

    // Key schedule on both boxes in lockstep: j = (j + S[i] + K[i mod 16]) mod 256, then swap S[i]
    // and S[j].
    for(int n = 0; n < 256; n++) {
      // perform usual RC4 S-box mangling. only at the end of each
      // sub-iteration through both s-boxes will we compare them
      loopj = (loopj + sboxA[loopi] + keyA[loopi%16]) % 256;
      int temp = sboxA[loopi];
      sboxA[loopi] = sboxA[loopj];
      sboxA[loopj] = temp;
      loopi++;
      
      loopj1 = (loopj1 + sboxB[loopi1] + keyB[loopi1%16]) % 256;
      int temp1 = sboxB[loopi1];
      sboxB[loopi1] = sboxB[loopj1];
      sboxB[loopj1] = temp1;
      loopi1++;
    }
          
    for(int n = 0; n < 256; n++) {
          // Incremental mean with no per-trial history: with count 3, a mean of 10 and a new
          // difference of 16, the result is (10*2+16)/3 = 12.
          diffA[n] = ((diffA[n] * (count-1)) + abs(sboxA[n] - sboxB[n])) / count;
    }
    
    int l2i =0, l2j = 0, l2k=0, l2l=0;
    // Generator swaps with no keystream output: i is incremented first, so the first swap uses
    // i=1, and j accumulates S[i]; diffC then records the remaining difference.
    for(int n = 0; n < 256; n++) {
     l2i++;
     l2i %= 256;

     l2j += sboxA[l2i];
     l2j %= 256;

     int temp = sboxA[l2i];
     sboxA[l2i] = sboxA[l2j];
     sboxA[l2j] = temp;


     l2k++; 
     l2k %= 256;

     l2l += sboxB[l2k];
     l2l %= 256;


     int temp2 = sboxB[l2k];
     sboxB[l2k] = sboxB[l2l];
     sboxB[l2l] = temp2;
    }

    for(int n = 0; n < 256; n++) {
    
      diffC[n] = ((diffC[n] * (count-1)) + abs(sboxA[n] - sboxB[n])) / count;
     }


    for(int n = 0; n < 256; n++) {
        sboxB[n] = n;
      sboxA[n] = n;
    }

    // keyB copies keyA's first four entries, so diffB and diffD show the effect of a shared key
    // prefix.
    for(int n = 0; n < 16; n++) {
          keyA[n] = (int)random(255);
          if (n <4) keyB[n] = keyA[n];
      else keyB[n] = (int)random(255);
    }

    loopi = loopj = loopi1 = loopj1 = 0;
     
    for(int n = 0; n < 256; n++) {
      // perform usual RC4 S-box mangling. only at the end of each
      // sub-iteration through both s-boxes will we compare them
      loopj = (loopj + sboxA[loopi] + keyA[loopi%16]) % 256;
      int temp = sboxA[loopi];
      sboxA[loopi] = sboxA[loopj];
      sboxA[loopj] = temp;
      loopi++;
      
      loopj1 = (loopj1 + sboxB[loopi1] + keyB[loopi1%16]) % 256;
      int temp1 = sboxB[loopi1];
      sboxB[loopi1] = sboxB[loopj1];
      sboxB[loopj1] = temp1;
      loopi1++;
    }
          
    for(int n = 0; n < 256; n++) {
    
      diffB[n] = ((diffB[n] * (count-1)) + abs(sboxA[n] - sboxB[n])) / count;
     }
    
    int l1i =0, l1j = 0, l1k=0, l1l=0;
    for(int n = 0; n < 256; n++) {
     l1i++;
     l1i %= 256;

     l1j += sboxA[l1i];
     l1j %= 256;

     int temp = sboxA[l1i];
     sboxA[l1i] = sboxA[l1j];
     sboxA[l1j] = temp;


     l1k++; 
     l1k %= 256;

     l1l += sboxB[l1k];
     l1l %= 256;


     int temp2 = sboxB[l1k];
     sboxB[l1k] = sboxB[l1l];
     sboxB[l1l] = temp2;
    }

    for(int n = 0; n < 256; n++) {
    
      diffD[n] = ((diffD[n] * (count-1)) + abs(sboxA[n] - sboxB[n])) / count;
     }


   }


   }
   firstcall = false;
   
   // Each mean stays within 0..255, so the starting values 999 and 0 are replaced by the first
   // cell.
   float minA = 999, maxA = 0,  minB = 999, maxB = 0,  minC = 999, maxC = 0,  minD = 999, maxD = 0;
   
   background(0, 0, 0);
   
   for (int i =0; i<16; i++) {
        	  for (int j =0; j<16; j++){
         	    if (diffA[i*16+j]<minA) minA = diffA[i*16+j];
         	    if (diffA[i*16+j]>maxA) maxA = diffA[i*16+j];

         	    if (diffB[i*16+j]<minB) minB = diffB[i*16+j];
         	    if (diffB[i*16+j]>maxB) maxB = diffB[i*16+j];         	    

         	    if (diffC[i*16+j]<minC) minC = diffC[i*16+j];
         	    if (diffC[i*16+j]>maxC) maxC = diffC[i*16+j];

         	    if (diffD[i*16+j]<minD) minD = diffD[i*16+j];
         	    if (diffD[i*16+j]>maxD) maxD = diffD[i*16+j];

  
        	    // Hue is 2.5 times the mean, so a mean of 40 gives hue 100. The four grids sit 300
        	    // pixels apart in a 2x2 layout.
        	    fill((int)(2.5f*diffA[i*16+j]), 255, 255);
          	    rect(j*16, i*16, 16, 16);
        	    
          	    fill((int)(2.5f*diffB[i*16+j]), 255, 255);
          	    rect(300+j*16, i*16, 16, 16);
          	    
          	    fill((int)(2.5f*diffC[i*16+j]), 255, 255);
          	    rect(j*16, 300+i*16, 16, 16);
          	    
          	    fill((int)(2.5f*diffD[i*16+j]), 255, 255);
          	    rect(300+j*16, 300+i*16, 16, 16);
          	    
        	  }
         }

	  fill(255);
	  text("Min: "+str(minA),100, 270);
	  text("Max: "+str(maxA), 100, 290);

	  text("Min: "+str(minB),400, 270);
	  text("Max: "+str(maxB), 400 ,290);

	  text("Min: "+str(minC),100,570);
	  text("Max: "+str(maxC),100,590);
	  
	  text("Min: "+str(minD),400,570);
	  text("Max: "+str(maxD),400,590);

	  text("Total: "+str(total), 250, 620);



	  stroke(255);
	  line(600, 250, 856, 250);
	  
	  line(600, 50, 600, 250);

	  // Maps minA to the baseline and maxA to 200 pixels above it; a range of 80..90 gives 20
	  // pixels per unit.
	  float scaling1 = 200.0f/(maxA-minA) ;


	  
	  if (total>0) {
    	  for (int i=0; i<255; i++)
    	    {
    	      line(600+i, 250-(int)(scaling1*(diffA[i]-minA)) , 601+i, 250- (int)(scaling1*(diffA[i+1]-minA)) );    	      
    	      // diffB is plotted at a fixed 5 pixels per unit above the 550 baseline.
    	      line(600+i, 550-(int)(5*diffB[i]) , 601+i, 550- (int)(5*diffB[i+1]) );
    	    }
          }
          
	  
	  if (graph1val != 0)
	  {
	    line(graph1val, 250, graph1val, 50);  	
	    // The label is the S-box index under the cursor; x=700 shows 100.
	    text(str(graph1val-600), graph1val-10, 270);
	  }

	  line(600, 550, 856, 550);
	  
	  line(600, 350, 600, 550);

	  float scaling2 = 200.0f/(maxC-minC) ;
	  
	  if (total>0) {
    	  for (int i=0; i<255; i++)
    	    {
    	      line(600+i, 550-(int)(scaling2*(diffC[i]-minC)) , 601+i, 550- (int)(scaling2*(diffC[i+1]-minC)) );    	      
    	      line(600+i, 850-(int)(5*diffD[i]) , 601+i, 850- (int)(5*diffD[i+1]) );
    	      }
          }

	  if (graph2val != 0)
	  {
	    line(graph2val, 350, graph2val, 550);  	
	    text(str(graph2val-600), graph2val-10, 570);
	  }
	  noStroke();

	}

	public void mousePressed(){
	  // Reset: setting firstcall means the redraw below paints zeroed grids without running
	  // trials.
	  if (mouseButton == RIGHT) //reset button 
	  {
	    noLoop();
	    loopon = false;
	    firstcall = true;
	    
	    count = count1 = total = 0;

	    graph1val = graph2val = 0;

         for(int i=0; i<256; i++) diffA[i] = diffB[i] = diffC[i] = diffD[i] = 0.0f;
	  }
	  else if ((mouseX >600) && (mouseX <856) && (mouseY > 50) && (mouseY <250)) { 
	    graph1val = mouseX;
	  }
	  else if ((mouseX >600) && (mouseX <856) && (mouseY > 350) && (mouseY <550)) { 
	    graph2val = mouseX;
	  }
	  else if (loopon) {
	    noLoop();
	    loopon = false;
	  }
	  else {
	    loop();
	    loopon = true;
	  }
	  // Forces one frame so a cursor move, pause or reset appears even while looping is off.
	  redraw();
	}

/**
 * Launches the sketch by class name.
 */
public static void main(String args[]) {   PApplet.main(new String[] { "rc4_4_17" });} 


	/**
	 * Allocates every array at its fixed size: 256 entries per S-box or mean, and 16 per key.
	 */
	private final void initArrays()
	{
	sboxA = new int[256];
	sboxB = new int[256];
	sboxScratch1 = new int[256];
	sboxScratch2 = new int[256];

	keyScratch = new int[16];
	keyA = new int[16];
	keyB = new int[16];

	diffScratch0 = new float[256];
	diffA = new float[256];
	diffB = new float[256];
	diffC = new float[256];
	diffD = new float[256];
	diffScratch1 = new float[256];
	spare = 0;
	}

	public rc4_4_17()

	{
	initArrays();	

	}

	int spare;
	
}
