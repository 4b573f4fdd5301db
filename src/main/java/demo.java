/*
 * Plays an MP3 through Minim and reads per-frame track values from Moonlander (colour, zoom,
 * state, volume, fade) to animate a scene in a fixed unit space centred on the window. setup()
 * must run before draw(): it builds the lintu objects and the three circles that draw() then uses
 * each frame. Depending on linnut_state, draw() renders triangle pairs whose wing points and
 * offsets are sums of cosines, moves that group along a looping path, or traces a fan of rays
 * refracting through rotating circles. A translucent black rectangle is drawn over everything at
 * the end to fade the picture.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import moonlander.library.MinimController;
import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PVector;

public class demo extends PApplet {

  int CANVAS_WIDTH = 1920;
  int CANVAS_HEIGHT = 1080;
  int SONG_SKIP_MILLISECONDS = 2000;  
  /**
   * The float cast avoids integer division: 1920/1080 as ints is 1, as floats about 1.78. setup()
   * recomputes it once the real display size is known.
   */
  float ASPECT_RATIO = (float)CANVAS_WIDTH / CANVAS_HEIGHT;

  
  
  // Declare the object we'll be using.
  Minim minim;
  AudioPlayer song;
  Moonlander moonlander;
  
  
  
  /**
   * lintu2 has only empty series; lintuja() draws it with its own inline sine terms and uses only
   * its x and y.
   */
  FourierLintu lintu1, lintu2, lintu3;
  FourierLintu[] linnut;
  Circle[] pisarat;
  
  /**
   * Ray keeps the PVectors it is given rather than copies, so trace_and_draw can advance it in
   * place by setting p and d.
   */
  class Ray {
    PVector p, d;
    /**
     * Starts at 1 and is multiplied by 0.65 at each circle surface; strokes use grey
     * 255*(1-intensity), so a fresh ray is black and one that has crossed a circle (0.65^2 =
     * 0.4225) is drawn at grey about 147.
     */
    float intensity;
    
    // Ray starts at position p going into direction d.
    Ray(PVector p, PVector d) {
      this.p = p;
      this.d = d;
      this.d.normalize();
      this.intensity = 1.0f;
    }
    
    public void draw_to_inf() {
      stroke(255*(1-intensity));
      // 10000 units reaches far past the visible area of about ±100 by ±80 units, so the line
      // always runs off screen.
      line(p.x, p.y, p.x + 10000*d.x, p.y + 10000*d.y);
    }
  } 
  
  class Circle {
    PVector p;
    float r;
    
    Circle(PVector p, float r) {
      this.p = p;
      this.r = r;
    }
    
    public void draw() {
      ellipse(p.x, p.y, 2*r, 2*r);
    }
  }
  
  // If ray and circle intersects, returns the parameter t where the ray hits.
  // Otherwise returns -1. 
  public float get_intersection(Ray ray, Circle circle) {
    PVector offset = new PVector(ray.p.x, ray.p.y);
    offset.sub(circle.p);

    float a = ray.d.dot(ray.d);
    float b = 2*offset.dot(ray.d);
    float discriminant = b*b - 4 * a * (offset.dot(offset) - circle.r*circle.r);

    if (discriminant < 0) return -1;

    discriminant = sqrt(discriminant);
    
    float solution0 = (-b - discriminant)/(2*a);
    float solution1 = (-b + discriminant)/(2*a);

    // Get the closest one.
    if (solution0 < solution1 && solution0 > 0.001f) return solution0;
    return solution1;
  }
  
  // Rotate the vector by given angle in the anti-clockwise direction.
  public PVector rotate_vector(PVector vec, float angle) {
    // Rotation axis.
    PVector k = new PVector(0,0,1);

    // Only x and y are copied, so any z component of vec is dropped from the cos term.
    PVector result = new PVector(vec.x, vec.y);
    result.mult(cos(angle));
    PVector ktimesv = k.cross(vec);
    ktimesv.mult(sin(angle));
    PVector ktimedot = new PVector(k.x, k.y, k.z);
    
    ktimedot.mult((1-cos(angle))*k.dot(vec));

    result.add(ktimesv);
    result.add(ktimedot);
    
    return result;  
  }
  
  // If ray and circle intersects, draw the line segment from ray position 
  // to intersection and make new ray based on refraction of the old ray.
  // Return true if ray hit and false otherwise.
  public boolean trace_and_draw(Ray ray, Circle circle) {
    float t = get_intersection(ray, circle);
    if (t < 0) {
      return false;
    }

    PVector isection = new PVector(ray.p.x + t*ray.d.x, ray.p.y + t*ray.d.y);
    stroke(255*(1-ray.intensity));

    // Draw the to intersection point.
    line(ray.p.x, ray.p.y, isection.x, isection.y);
    
    ray.intensity *= 0.65f;

    PVector normal = new PVector(isection.x, isection.y);
    normal.sub(circle.p);
    normal.normalize();

    // Refraction index of air to that of water.
    float air_to_water_ratio = 1.0f / 1.33f;

    // angleBetween returns an unsigned angle, so the sign of the bend is set afterwards by
    // checking which side of the ray the normal lies on.
    float angle_to_normal = -PVector.angleBetween(new PVector(-ray.d.x, -ray.d.y), normal);
    float sin_incoming = sin(angle_to_normal);
    float sin_outgoing = air_to_water_ratio*sin_incoming;
    float actual_refract_angle = asin(sin_outgoing);

    PVector perp_d = rotate_vector(ray.d, PI/2);
    if (perp_d.dot(normal) < 0) {
      actual_refract_angle = -actual_refract_angle;
    }

    PVector inter_d = rotate_vector(ray.d, actual_refract_angle/2.0f);

    Ray inter_ray = new Ray(isection, inter_d);
    inter_ray.intensity = ray.intensity;
    // inter_ray starts exactly on the circle; the 0.001 floor in get_intersection makes this
    // return the exit point, not t near 0.
    t = get_intersection(inter_ray, circle);
    stroke(255*(1-ray.intensity));

    line(isection.x, isection.y, isection.x + inter_d.x*t, isection.y + inter_d.y*t);

    PVector isection2 = new PVector(inter_ray.p.x + t*inter_ray.d.x, inter_ray.p.y + t*inter_ray.d.y);

    normal = new PVector(isection2.x, isection2.y);
    normal.sub(circle.p);
    normal.normalize();

    // Refraction index of water.
    float refraction_index = 1.33f;
    // The exit bend reuses ray.d, the direction before entry, and inter_ray.d only as the vector
    // to rotate.
    angle_to_normal = -PVector.angleBetween(new PVector(-ray.d.x, -ray.d.y), normal);
    sin_incoming = sin(angle_to_normal);
    sin_outgoing = refraction_index*sin_incoming;
    float angle_to_outward_normal = asin(sin_outgoing);

    perp_d = rotate_vector(ray.d, PI/2);
    if (perp_d.dot(normal) < 0) {
      angle_to_outward_normal = -angle_to_outward_normal;
    }

    PVector out_d = rotate_vector(inter_ray.d, angle_to_outward_normal/2.0f);

    ray.intensity *= 0.65f;

    // New ray. 
    ray.d.set(out_d.x, out_d.y);
    // Stepping 0.005 along the new direction moves the start off the circle's surface before the
    // next intersection test.
    ray.p.set(isection2.x + out_d.x*0.005f, isection2.y + out_d.y*0.005f);

    return true;
  }
  
  // Trace the ray through the circles, nearest first, refracting it at each hit.
  public void do_raytracing(Circle[] circles, Ray ray) {
    // Starting at 1 makes the loop run at least one pass. With no circles the first pass hits
    // nothing and the ray is drawn straight.
    int hit = 1;
    int count = 0;
    
    int[] order = new int[circles.length];
    float[] distances = new float[circles.length];
    
    // Distance from the ray start to each centre. The order is fixed once from the starting point
    // and is not recomputed as the ray moves.
    for (int i = 0; i < circles.length; i++) {
      distances[i] = PVector.dist(ray.p, circles[i].p);
      order[i] = i;
    }
    
    // Swap sort on distance that keeps order[] in step with distances[]. It is fine for the few
    // drops used here.
    for (int i = 0; i < circles.length; i++) {
      // Exchange sort in ascending order. Example: distances [5,2,3] with order [0,1,2] become
      // [2,3,5] with order [1,2,0].
      for (int j = i; j < circles.length; j++) {
        if (distances[j] < distances[i]) {
          float tmp_dist = distances[i];
          distances[i] = distances[j];
          distances[j] = tmp_dist;
          
          int tmp_index = order[i];
          order[i] = order[j];
          order[j] = tmp_index;
        }
      }
    }
    
    // count grows by circles.length each pass, so at most two passes run. With three circles the
    // count goes 3 then 6, and the loop stops even if the last pass hit.
    while(hit != 0 && count < 2*circles.length) {
      hit = 0;
      for (int i = 0; i < circles.length; i++) {
        if (trace_and_draw(ray, circles[order[i]])) {
          hit = 1;
        }
        count++;
      }
    }

    stroke(255*(1-ray.intensity));
    ray.draw_to_inf();
  }
  
  

  
  class FourierSeries {
    ArrayList<Float> freqs;
    ArrayList<Float> amps;

    FourierSeries() {
      this.freqs = new ArrayList<Float>();
      this.amps = new ArrayList<Float>();
    }
    
    public void add(float amp, float freq) {
      this.freqs.add(freq);
      this.amps.add(amp);
    }
    
    /**
     * Sum of amp*cos(2*PI*t*freq). A term with freq 0 is a constant, so add(-20, 0) makes eval
     * always return -20. The list is empty until add is called, and then eval returns 0.
     */
    public float eval(float t) {
      float sum = 0.0f;
      for (int i = 0; i < freqs.size(); i++) {
        sum += amps.get(i) * cos(2*PI*t*freqs.get(i));
      }
      return sum;
    }
  }
  
  class FourierLintu {
    float x, y;
    float size, tgain;
    float target_x, target_y;

    FourierSeries paikka_x;
    FourierSeries paikka_y;
    FourierSeries siipi0_x;
    FourierSeries siipi0_y;
    FourierSeries siipi1_x;
    FourierSeries siipi1_y;
    
    // When true, the wings are held at keep_up_t while paikka_x is increasing.
    boolean keep_up;
    // Used for timestamping the lintu when keep_up is true.
    // Lintu moves along the path, but wings are stuck in this 
    // time.
    float keep_up_t;

    FourierLintu(float x, float y, float size) {
      this.size = size;
      this.x = x;
      this.y = y;
      this.tgain = 1.0f;
      
      this.paikka_x = new FourierSeries();
      this.paikka_y = new FourierSeries();

      this.siipi0_x = new FourierSeries();
      this.siipi0_y = new FourierSeries();

      this.siipi1_x = new FourierSeries();
      this.siipi1_y = new FourierSeries();
      
      this.target_x = x;
      this.target_y = y;
      this.keep_up = false;
      this.keep_up_t = 0.0f;
    }

    /**
     * Linear step toward the target by fraction t; t=0.5 moves halfway, t=1 jumps there.
     */
    public void move(float t) {
      this.x = (1-t)*this.x + t*target_x;
      this.y = (1-t)*this.y + t*target_y;
    }

    public void draw(float time) {
      // time is in milliseconds; tgain speeds up or slows down the series.
      float t = tgain*time/1000.0f;
      pushMatrix();
      // Records the time when paikka_x crosses from positive to negative within the next 0.1 s.
      if (keep_up && paikka_x.eval(t) > 0 && paikka_x.eval(t + 0.1f) < 0) {
        this.keep_up_t = t;
      }
      
      translate(this.x + paikka_x.eval(t), this.y + paikka_y.eval(t));
      scale(this.size);
      // While paikka_x is rising, checked 0.01 s ahead, the wing points use the recorded time
      // instead of t.
      if (keep_up && paikka_x.eval(t + 0.01f) > paikka_x.eval(t)) {
        fill(50);
        triangle(0, 0, 30, siipi0_x.eval(keep_up_t), 15, siipi0_y.eval(keep_up_t));
        fill(255);
        triangle(0, 0, 30, siipi1_x.eval(keep_up_t), -15, siipi1_y.eval(keep_up_t));
      } 
      else {
        fill(50);
        triangle(0, 0, 30, siipi0_x.eval(t), 15, siipi0_y.eval(t));
        fill(255);
        triangle(0, 0, 30, siipi1_x.eval(t), -15, siipi1_y.eval(t));
      }
      popMatrix();
    }
  }

  public void lintuja(double d) { 
    // Moonlander time in seconds is converted to whole milliseconds.
    int time = (int)(d*1000.0);
    lintu1.draw(time);
    pushMatrix();
    // The 60 and 30 terms share a 10 s period, so together they swing ±90 units; the 2 s terms add
    // a quick ±15 and ±5 wobble.
    translate(lintu2.x + 15*sin(2*PI*time/2000.0f) + 60*sin(2*PI*time/10000.0f) + 30*sin(2*PI*time/10000.0f), lintu2.y + 5*sin(2*PI*time/2000.0f));
    scale(0.8f);
    fill(50);
    triangle(0, 0, 30, -20*sin(2*PI*time/6000.0f), 15, 40*sin(2*PI*time/1000.0f) + 20*sin(2*PI*time/10000.0f));
    fill(230);
    triangle(0, 0, 30, -20*sin(2*PI*time/6000.0f), -15, 50*sin(2*PI*time/1000.0f + 20*sin(2*PI*time/10000.0f)));
    popMatrix();

    
    lintu3.keep_up = true;
    // The time passed to lintu3 is warped by its own paikka_x value, so its wing and path speed
    // change along its sweep.
    lintu3.draw(870+time*lintu3.paikka_x.eval(time/1000.0f)/400.0f);
    for (int i = 0; i < linnut.length; i++) {
      linnut[i].draw(time);
    }
  }
  
  
  public void setup() {
    size(displayWidth, displayHeight, P2D);

    CANVAS_WIDTH = displayWidth;
    CANVAS_HEIGHT = displayHeight;
    ASPECT_RATIO = (float)CANVAS_WIDTH / CANVAS_HEIGHT;
    
    noStroke();
    
    frameRate(30);

    fill(255);
    smooth();
    
    // Create a new minim object.
    minim = new Minim(this);

    // Load a sound file and set the buffer size to 1024 (sample by sample)
    song = minim.loadFile("../Passive_Cyclone.mp3", 1024);

    // Create Moonlander object and pass the minim controller to it.
    // Use bpm of 120 and play each song time line notes as quarter-notes.
    moonlander = new Moonlander(this, new MinimController(song, 120, 4));

    // A fixed seed makes the 180 random lintu objects the same on every run.
    randomSeed(5);
    
    moonlander.start();

    // Construct the different lintus.
    lintu1 = new FourierLintu(0,0, 1);
    
    lintu1.siipi0_x.add(-20, 0);
    lintu1.siipi0_y.add(40, 1);

    lintu1.siipi1_x.add(-20, 0);
    lintu1.siipi1_y.add(50, 1);
    
    lintu2 = new FourierLintu(50, 50, 0.8f);
    lintu3 = new FourierLintu(-50, -50, 0.5f);

    // The two 0.1 Hz terms add up to 91*cos(0.2*PI*t), a 10 s horizontal sweep of about ±91 units.
    lintu3.paikka_x.add(1, 0.5f);
    lintu3.paikka_x.add(1, 0.1f);
    lintu3.paikka_x.add(90, 0.1f);
    lintu3.paikka_y.add(-1, 0.5f);

    lintu3.siipi0_x.add(-8, 1.0f/6.0f);
    lintu3.siipi0_y.add(40, 2.0f);

    lintu3.siipi1_x.add(-8, 1.0f/6.0f);
    lintu3.siipi1_y.add(50, 2);

    linnut = new FourierLintu[180]; 
    for (int i = 0; i < linnut.length; i++) {
      // random degrees are converted to radians and also multiplied by 2*PI. Only the cos and sin
      // of the angle are used, so any direction can result.
      float angle = 2*PI*random(0,360)*PI/180.0f;
      float r = random(300,1800);
      
      // Sizes range from 0.2 to about 1.33 and distances from the origin from 300 to 1800 units.
      linnut[i] = new FourierLintu(r*cos(angle),r*sin(angle), random(30, 200)/150.0f); 

      float spread = random(10,50);
      linnut[i].siipi0_x.add(-spread, 0);
      linnut[i].siipi0_y.add(random(10, 50), 1);
      linnut[i].siipi0_y.add(random(10, 50), 0.33f);
      linnut[i].siipi0_y.add(random(10, 50), 0.125f);

      
      linnut[i].siipi1_x.add(-spread, 0);
      linnut[i].siipi1_y.add(random(10, 50), 1);
      linnut[i].siipi1_y.add(random(10, 50), 0.33f);
      linnut[i].siipi1_y.add(random(10, 50), 0.125f);
      
      linnut[i].paikka_y.add(random(10, 100), 0.10f);
      linnut[i].paikka_y.add(random(10, 100), 0.05f);
      linnut[i].paikka_y.add(random(10, 100), 0.025f);
      
      linnut[i].paikka_x.add(random(10, 100), 0.30f);
      linnut[i].paikka_x.add(random(10, 100), 0.01f);
      linnut[i].paikka_x.add(random(10, 100), 0.005f);
      
      // tgain lies between 0.5 and 1.5.
      linnut[i].tgain = 0.5f + random(0,200)/200.0f;
    }
    
    pisarat = new Circle[3];
    pisarat[0] = new Circle(new PVector(0, -25), 10);
    pisarat[1] = new Circle(new PVector(-50, 25), 10);
    pisarat[2] = new Circle(new PVector(50, 25), 10);
  }

  // Piecewise flocking factor for the given phase, wrapped by PI.
  public float flock(float x) {
    // Values above PI are reduced by PI until they are at most PI; negative values pass through
    // unchanged.
    while(x > PI) {
      x -= PI;
    }
    // Returns 0.25 below 0.5 and 1 strictly between 0.5 and 0.75. Everything else, including
    // exactly 0.5 and 0.75, gives 0.5. Example: 4 reduces to about 0.86, which gives 0.5.
    if (x < 0.5f) {
      return 0.25f;
    }
    if (x > 0.5f && x < 0.75f) {
      return 1;
    }
    if (x > 0.75f) {
      return 0.5f;
    }
    return 0.5f;
  }

  public void draw() {
    int fade_out = moonlander.getIntValue("fade_out");
    float music_vol = (float)moonlander.getValue("music_volume");
    song.setGain(music_vol);
    
    // The transform is rebuilt each frame so earlier scales do not pile up. At 1920x1080 the scale
    // is 9.6 pixels per unit across and 6.75 down.
    resetMatrix();
    
    // Set the origin of window to center
  	translate(CANVAS_WIDTH/2.0f, CANVAS_HEIGHT/2.0f);
    // Set the scale of window to match -100 to 100 units horizontally and -80 to 80 vertically
  	scale(CANVAS_WIDTH/2.0f/100.0f, CANVAS_HEIGHT/2.0f/80.0f);
    
    moonlander.update();
    int r = moonlander.getIntValue("background_red");
    int g = moonlander.getIntValue("background_green");
    int b = moonlander.getIntValue("background_blue");
    
    int linnut_state = moonlander.getIntValue("linnut_state");

    float zoom = (float)moonlander.getValue("zoom_value");   
    float flock_size = (float)moonlander.getValue("flock_size");   
    float beat_sync = (float)moonlander.getValue("beat_sync");   
    background(r, g, b);
    textSize(10);
    double d = moonlander.getCurrentTime();
    pushMatrix();
    if (linnut_state == -1) {
      exit();
    }
    if (linnut_state == 0) {
      noStroke();
      if (beat_sync > 0) {
        stroke(255);
        strokeWeight(beat_sync*10);
      }
      scale(zoom);
      lintuja(d);
    }
    if (linnut_state == 1) {
      noStroke();
      if (beat_sync > 0) {
        strokeWeight(beat_sync*10);
        stroke(255);
      }
      scale(zoom);
      // After 20 s, t0 becomes ceil(t0)-t0; for example d=30 gives t0=1.5, which becomes 0.5.
      float t0 = (float)d*0.05f;
      if (t0 > 1) {
        t0 = ceil(t0) - t0;
      }
      
      // The cosine eases the phase from 0 to 1, then multiplying by 4*PI makes two horizontal
      // loops. At t0=0 the translation is (-3000, about 0).
      float phase = (1.0f - cos(t0*PI))/2.0f;
      phase *= 2*PI*2.0f;
      translate(3000*cos(phase + PI), 1000*sin(phase*2 + PI));
      // flock_size 0 gives scale 0.4 and 1 gives full size.
      scale(0.4f + 0.6f*flock_size);
      lintuja(d);
    }
    if (linnut_state == 10) {
      strokeWeight(1);
      // Each circle centre turns 0.01 rad about the origin per frame, about 0.3 rad per second at
      // 30 fps. The change is kept in pisarat, so the turn accumulates.
      for (int i = 0; i < pisarat.length; i++) {
        PVector origin = new PVector(pisarat[i].p.x, pisarat[i].p.y);
        origin.sub(new PVector(0,0));
        
        PVector rotated = rotate_vector(origin, 0.01f);
        rotated.add(new PVector(0,0));

        pisarat[i].p = rotated;  
      }

      stroke((int)(beat_sync/2.0f*255));
      for (int i = 0; i < pisarat.length; i++) {
        pisarat[i].draw();
      }
      
      strokeWeight(0.5f);
      
      for (int i = 0; i < 32; i++) {
        // Rays start at the bottom edge of the view and fan upward, from straight up to about 44
        // degrees from vertical. They are rebuilt every frame because tracing changes them in
        // place.
        Ray r0 = new Ray(new PVector(-50.0f, 80.0f), new PVector(i/32.0f, -1));
        do_raytracing(pisarat, r0);
      }
    }
    popMatrix();
    fill(0,0,0,fade_out);
    // Drawn after popMatrix in the centred unit space, so ±200 units covers the whole view;
    // fade_out is the alpha.
    rect(-200,-200,400,400);
  }
  
  static public void main(String[] passedArgs) {
    // Any command-line arguments are appended after the fixed full-screen options and the sketch
    // name.
    String[] appletArgs = new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "demo" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
