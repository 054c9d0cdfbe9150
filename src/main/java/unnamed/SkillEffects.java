/*
 * Keeps the effect animations: a base set of images, tiles, frames and motions read from bundled
 * data files, plus per-skill extras appended from a stream. Motion indexes below 164 select the
 * base set and higher ones the skill extras, so getFrames, getTiles and getImage must be given the
 * same motion index an effect plays. A shared list of at most twenty live effects is advanced,
 * drawn and pruned on each drawEffects call. loadResources has to run before loadSkill, which
 * extends the motions vector it creates.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillEffects {
   public static byte bankBase = 104;
   private static Vector effects = new Vector();


   private static Vector tiles;
   private static Vector frames;
   public static Vector motions;
   private static Image effectImage;
   private static Hashtable images;
   private static Vector tilesExtra;
   private static Vector framesExtra;
   public static Hashtable skillIndex;
   public static byte[] skillIds;


   public static void loadResources() {
      effectImage = SpriteRenderer.loadImage("p.png");
      tiles = DataLoader.loadTileVectors("/tile2.dat",null);
      frames = DataLoader.loadFrameVectors("/frame2.dat",null);
      motions = DataLoader.loadMotionVectors("/motion2.dat", null);
      skillIds = DataLoader.loadBytes("/skillId.dat");
   }

   public static void loadSkill(DataInputStream in, short id) {
      try {
         if (skillIndex == null) { skillIndex = new Hashtable();
      }

         // A repeated id returns at once without reading anything from the stream.
         if (skillIndex.get("" + id) != null) { return;
      }

         // Recorded before the motions are appended, so with 164 base motions and no skill loaded
         // the first skill maps to "164", the index of its first motion and the key getImage later
         // looks up.
         skillIndex.put("" + id,"" + motions.size());
         tilesExtra = DataLoader.loadTileVectors(in,tilesExtra);
         framesExtra = DataLoader.loadFrameVectors(in,framesExtra);
         motions = DataLoader.loadMotionVectors(in,motions);
         String base = (String)skillIndex.get("" + id);
         if (images == null) { images = new Hashtable();
      }

         // The stream holds tiles, frames, motions and then the image, read in that order; any
         // error is only printed and leaves whatever was already appended.
         if (images.get(base) == null) { images.put(base,Image.createImage(in));

         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Returns to the base set only; loadSkill must run again before a motion index of 164 or more
    * can be drawn.
    */
   public static void unload() {
      tilesExtra = null;
      framesExtra = null;

      // motions from index 164 on belong to loaded skills
      for(int i = motions.size() - 1; i >= 164; --i) {
         motions.removeElementAt(i);
      }

      images = null;
      skillIndex = null;
   }

   public static void drawEffects(Graphics g) {
      // Effect points standing on the map (MapPoint kind 0); kind 1 points are drawn by their owner.
      for (int i = 0; i < ObjectManager.effects.size(); i++) {
         MapPoint point = (MapPoint) ObjectManager.effects.elementAt(i);
         if (point.kind == 0) {
            point.draw(g);
         }
      }
      Enumeration e = effects.elements();

      while(true) {
         while(e.hasMoreElements()) {
            EffectInstance eff = (EffectInstance)e.nextElement();


            boolean finished;
            // A one-shot effect ends once its frame reaches the last entry of its motion's frame
            // array; looping effects stay until they are removed or cleared.
            if(eff.oneShot && eff.frame >= ((short[])motions.elementAt(eff.motion)).length - 1) { finished = true;
            }
            else { finished = false;
            }

            if(finished) { removeEffectObject(eff);
            }
            else {
               eff.advance();
               eff.render(g);
            }
         }

         return;
      }
   }



   /**
    * Negative motions are ignored, and new effects are dropped once twenty are live.
    */
   public static void addEffect(int x, int y, int motion, boolean oneShot) {
      if(motion >= 0 && effects.size() < 20) { effects.addElement(new EffectInstance(x,y,motion,oneShot));
      }
   }

   public static void addEffectAt(GameObject parent, int motion, boolean oneShot) {
      if(parent != null && motion >= 0 && parent.active && effects.size() < 20) { effects.addElement(new EffectInstance(parent,motion,oneShot));
      }
   }

   public static void addEffectObject(EffectInstance e) { effects.addElement(e);
   }

   public static void removeEffectObject(EffectInstance e) { effects.removeElement(e);
   }

   public static void clearEffects() {
      if (effects.size() > 0) { effects.removeAllElements();
   }


   }

   /**
    * Motion indexes of 164 and up use the frames appended by loadSkill.
    */
   public static Vector getFrames(int idx) { return idx < 164?frames:framesExtra;
   }

   public static Vector getTiles(int idx) { return idx < 164?tiles:tilesExtra;
   }

   /**
    * For a skill motion the image is found only under the index its skill started at, as recorded
    * by loadSkill.
    */
   public static Image getImage(int idx) { return idx < 164?effectImage:(Image)images.get("" + idx);
   }
}
