/*
 * JUnit tests for the demo sketch, drawn offscreen through a Java2D subclass. started() runs the
 * sketch's setup() and keeps it in s so that the song can be stopped after each test. frame_at()
 * then cues the song and draws, and the tests check the pixels and the sync tracks. geometry()
 * builds a sketch without running setup(), for the ray, rotation and Fourier checks, which need
 * only a drawing surface.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import processing.core.PGraphicsJava2D;
import processing.core.PVector;

// Runs the sketch's own setup() and draw() on the Java2D renderer in place of P2D. Needs an X
// display and a sound output line (see .ci/run).
public class demoTest {

  static class Java2DDemo extends demo {
    /**
     * Set by exit() in place of quitting, so a test can see that the timeline ended the demo.
     */
    boolean exited = false;

    Java2DDemo() {
      // Processing resolves data/ files such as the sync XML against sketchPath, so they are found
      // from the directory the tests run in.
      sketchPath = System.getProperty("user.dir");
      displayWidth = 200;
      displayHeight = 160;
    }

    /**
     * Ignores the renderer argument and installs a non-primary Java2D buffer as g. beginDraw()
     * must run before any drawing or get() on it.
     */
    public void size(int w, int h, String renderer) {
      PGraphicsJava2D java2d = new PGraphicsJava2D();
      java2d.setParent(this);
      java2d.setPrimary(false);
      java2d.setSize(w, h);
      g = java2d;
      width = w;
      height = h;
      g.beginDraw();
    }

    public void exit() {
      exited = true;
    }

    // Draws the frame at the given song position. The first draw() reads fade_out before
    // the tracks are updated, so the second frame is the one that counts.
    void frame_at(int ms) {
      song.cue(ms);
      draw();
      draw();
    }

    // Pixels that differ from the background at (0, 0).
    int drawn_pixels() {
      int count = 0;
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // The count is relative to pixel (0, 0), so a uniform frame counts 0.
          if (g.get(x, y) != g.get(0, 0)) count++;
        }
      }
      return count;
    }
  }

  Java2DDemo s;

  Java2DDemo started() {
    s = new Java2DDemo();
    s.setup();
    return s;
  }

  @AfterEach
  void stop() {
    // geometry() never assigns s, so those tests leave it null and have no song to stop.
    if (s != null) s.minim.stop();
  }

  @Test
  void starts_the_song_and_draws_a_frame_from_the_tracks() {
    started();
    assertTrue(s.song.isPlaying());
    s.draw();
    // Opaque black, which is what a full fade_out of 255 leaves.
    assertEquals(0xff000000, s.g.get(0, 0), "fade_out starts at 255");
  }

  @Test
  void background_is_the_three_colour_tracks_darkened_by_fade_out() {
    started().frame_at(5000);
    // At 5000 ms the background is the undimmed colour, so fade_out is 0 there.
    assertEquals(s.color(90, 140, 200), s.g.get(0, 0));

    s.frame_at(1000);
    // keep is the fraction left after fading. For example, fade_out 128 gives a keep of about
    // 0.498 and an expected red of about 44.8. The tolerance of 2 allows for integer channels.
    float keep = 1 - s.moonlander.getIntValue("fade_out")/255.0f;
    assertTrue(keep > 0.2f && keep < 0.8f);
    int c = s.g.get(0, 0);
    assertEquals(90*keep, s.red(c), 2);
    assertEquals(140*keep, s.green(c), 2);
    assertEquals(200*keep, s.blue(c), 2);
  }

  @Test
  void scene_0_draws_the_birds() {
    started().frame_at(5000);
    assertEquals(0, s.moonlander.getIntValue("linnut_state"));
    assertTrue(s.drawn_pixels() > 100);
  }

  @Test
  void scene_1_flies_the_flock_across_the_view() {
    started().frame_at(18000);
    assertEquals(1, s.moonlander.getIntValue("linnut_state"));
    assertTrue(s.drawn_pixels() > 100);
  }

  @Test
  void scene_10_turns_the_raindrops_and_traces_the_rays() {
    started().frame_at(25000);
    assertEquals(10, s.moonlander.getIntValue("linnut_state"));
    // Two frames turn the drops 0.01 rad each about the origin.
    assertEquals(25*Math.sin(0.02), s.pisarat[0].p.x, 1e-3);
    assertTrue(s.drawn_pixels() > 1000);
  }

  @Test
  void the_timeline_ends_the_demo() {
    // The timeline's end lies between 29000 and 30500 ms.
    started().frame_at(29000);
    assertFalse(s.exited);
    s.frame_at(30500);
    assertTrue(s.exited);
  }

  // The geometry alone, on a sketch with no song and no tracks.
  Java2DDemo geometry() {
    Java2DDemo g = new Java2DDemo();
    g.size(200, 160, null);
    return g;
  }

  @Test
  void intersection_is_the_nearest_hit_ahead_of_the_ray() {
    demo d = geometry();
    demo.Circle circle = d.new Circle(new PVector(5, 0), 1);
    // The circle spans x = 4 to 6, so a ray from the origin along +x hits it at distance 4. A ray
    // starting at the centre exits at radius 1. The ray along y = 2 passes outside the circle.
    assertEquals(4, d.get_intersection(d.new Ray(new PVector(0, 0), new PVector(1, 0)), circle), 1e-4);
    assertEquals(1, d.get_intersection(d.new Ray(new PVector(5, 0), new PVector(0, 1)), circle), 1e-4);
    assertEquals(-1, d.get_intersection(d.new Ray(new PVector(0, 2), new PVector(1, 0)), circle));
    assertTrue(d.get_intersection(d.new Ray(new PVector(0, 0), new PVector(-1, 0)), circle) < 0);
  }

  @Test
  void rotate_vector_turns_anticlockwise_and_keeps_length() {
    PVector v = geometry().rotate_vector(new PVector(2, 0), demo.HALF_PI);
    assertEquals(0, v.x, 1e-5);
    assertEquals(2, v.y, 1e-5);
  }

  @Test
  void a_ray_through_a_drop_loses_intensity_and_leaves_past_it() {
    demo d = geometry();
    demo.Circle circle = d.new Circle(new PVector(5, 0), 1);
    demo.Ray ray = d.new Ray(new PVector(0, 0), new PVector(1, 0));
    assertTrue(d.trace_and_draw(ray, circle));
    // 0.4225 is 0.65 squared, one factor for each surface crossed.
    assertEquals(0.4225f, ray.intensity, 1e-5);
    // The ray leaves at x = 6 and is stepped 0.005 beyond.
    assertEquals(6.005f, ray.p.x, 1e-3);
    assertEquals(1, ray.d.x, 1e-5);

    demo.Ray bent = d.new Ray(new PVector(0, 0.5f), new PVector(1, 0));
    assertTrue(d.trace_and_draw(bent, circle));
    assertTrue(bent.d.y < 0, "a ray off the centre line bends toward it");
    PVector exit = PVector.sub(bent.p, PVector.mult(bent.d, 0.005f));
    // The bent ray enters where y = 0.5 meets the circle, at x = 5 - sqrt(0.75).
    PVector inside = PVector.sub(exit, new PVector(5 - demo.sqrt(0.75f), 0.5f));
    assertTrue(bent.d.y/bent.d.x < inside.y/inside.x, "the exit turns it further toward the centre line");

    demo.Ray miss = d.new Ray(new PVector(0, 2), new PVector(1, 0));
    assertFalse(d.trace_and_draw(miss, circle));
    assertEquals(1, miss.intensity);
  }

  @Test
  void raytracing_passes_the_nearest_drop_first() {
    demo d = geometry();
    // The nearer circle is listed second, so array order does not decide which drop is passed
    // first.
    demo.Circle[] circles = { d.new Circle(new PVector(10, 0), 1), d.new Circle(new PVector(5, 0), 1) };
    demo.Ray ray = d.new Ray(new PVector(0, 0), new PVector(1, 0));
    d.do_raytracing(circles, ray);
    // Four crossings, two per drop, give 0.65^4.
    assertEquals(0.65f*0.65f*0.65f*0.65f, ray.intensity, 1e-5);
    assertTrue(ray.p.x > 11);
  }

  @Test
  void fourier_series_sums_its_cosines() {
    demo d = geometry();
    demo.FourierSeries series = d.new FourierSeries();
    assertEquals(0, series.eval(0.3f));
    series.add(2, 0);
    series.add(3, 1);
    // The empty series gives 0, and these two terms sum to -1 at 0.5.
    assertEquals(-1, series.eval(0.5f), 1e-5);
  }
}
