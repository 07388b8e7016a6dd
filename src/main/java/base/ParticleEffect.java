/*
 * Draws a falling, wind-blown particle field over the 240x320 view at the camera position, using
 * the Action's animation for each particle. The first enabled render allocates the per-particle
 * arrays and scatters the positions; later renders move, wrap and redraw them. Wind speed and fall
 * speed are re-rolled on whole-second frames, while a countdown timer periodically picks a new
 * wind direction that particles may take as their drift.
 */
package base;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
   private int windTimer;
   private int windInterval;
   private int windSpeed;
   private int color;
   private boolean enabled;
   private boolean initialized;
   private boolean running;
   private int particleCount;
   private int activeCount;
   private int windDirection;
   private int fallSpeed;
   private int[] particleX;
   private int[] particleY;
   private int[] particleDrift;
   private byte[] particleVisible;

   public ParticleEffect() {
      this.windInterval = 20;
      this.windSpeed = 4;
      this.enabled = true;
      this.running = true;
      this.particleCount = 60;
      this.activeCount = 30;
   }

   protected final void loadAssets() {
      // The first initializing render and each one-second tick replace this wind speed with a new
      // random one.
      this.windSpeed = -10;
      this.color = 16737955;
      GameUtils.openDataFile("/skill/lizi");
   }

   protected final void render(Graphics g, Action effect) {
      if(this.enabled) {
         int viewX = Camera.cameraX;
         int viewY = Camera.cameraY;
         GameUtils.setFullClip(g);
         int i;
         if(!this.initialized) {
            this.particleX = new int[this.particleCount];
            this.particleY = new int[this.particleCount];
            this.particleDrift = new int[this.particleCount];
            this.particleVisible = new byte[this.particleCount];
            this.fallSpeed = 2;

            for(i = 0; i < this.particleCount; ++i) {
               // A random percentage is scaled to the view width: a roll of 50 gives 50*240/100 =
               // 120, so x = viewX + 120.
               this.particleX[i] = viewX + GameUtils.randomRange(0, 100) * 240 / 100;
               this.particleY[i] = viewY + GameUtils.randomRange(0, 100) * 320 / 100;
               this.particleDrift[i] = GameUtils.randomRange(0, 2);
               this.particleVisible[i] = (byte)GameUtils.randomRange(0, 2);
            }

            this.initialized = true;
            this.windSpeed = GameUtils.randomRange(5, 14);
            this.fallSpeed = GameUtils.randomRange(2, 5);
         }

         // MSG_DURATION must be nonzero, or this modulo throws.
         if(GameCanvas.frameCount % GameCanvas.ONE_SECOND == 0L) {
            this.windSpeed = GameUtils.randomRange(5, 14);
            this.fallSpeed = GameUtils.randomRange(2, 5);
         }

         g.setColor(this.color);
         if(this.running) {
            if(this.windTimer > 1) {
               --this.windTimer;
            } else {
               // Resetting here leaves windTimer well above 1 for this frame. So the per-particle
               // drift change below happens only on the earlier frame when the countdown reached
               // 1, and it uses the previous windDirection.
               this.windTimer = this.windInterval + GameUtils.randomRange(0, 8);
               this.windDirection = GameUtils.randomRange(0, 2);

               while(this.windDirection == 0) {
                  this.windDirection = GameUtils.randomRange(0, 2);
               }
            }
         }

         // Only the first activeCount particles are moved and drawn; the rest of the arrays stay
         // idle.
         for(i = 0; i < this.activeCount; ++i) {
            if(this.running) {
               this.particleX[i] += this.particleDrift[i] + this.windSpeed;
               this.particleY[i] += this.fallSpeed;
               // wrap particles around the 240x320 visible area
               this.particleX[i] = (this.particleX[i] - viewX + 240) % 240 + viewX;
               this.particleY[i] = (this.particleY[i] - viewY + 320) % 320 + viewY;
               if(this.windTimer <= 1) {
                  int changeRoll = GameUtils.randomRange(0, 10);
                  if(changeRoll < 6) {
                     this.particleDrift[i] = GameUtils.randomRange(0, 2);

                     while(this.particleDrift[i] == 0) {
                        this.particleDrift[i] = GameUtils.randomRange(0, 2);
                     }
                  } else {
                     this.particleDrift[i] = this.windDirection;
                  }
               }
            }

            // Hidden particles still move but are not drawn.
            if(this.particleVisible[i] != 0) {
               effect.anim.draw(g, this.particleX[i], this.particleY[i]);
               // Advancing once per drawn particle steps the shared animation several times per
               // frame.
               effect.anim.advance();
            }
         }
      }

   }

}
