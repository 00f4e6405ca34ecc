/*
 * Models one player's tank: it turns a key bitmask into moving over the terrain, aiming, charging
 * power and firing, and it tracks health, gold and weapon. getState produces the input bitmask,
 * either the real keys for the lead tank or presses built from a replayed remote shot for the
 * active tank, and setState applies such a bitmask and steps the turn phase. Shots and explosions
 * it spawns are kept in units, and the turn passes on only once that list is empty. Shots and gold
 * changes by the lead tank are queued to NetworkSync as packets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Fortress extends Sprite {
    /**
     * Fixed-point constants: the barrel is 8 pixels long, and charging adds a quarter unit per
     * tick, so power goes from 0 to MAX_POWER in 48 ticks.
     */
    static public final int BARREL_LENGTH = 8 << Sprite.bitShift;
    static public final int MAX_POWER = 12 << Sprite.bitShift;
    static public final int POWER_STEP = (1 << Sprite.bitShift) / 4;
    static public int maxHealth = 100;

    public String name = "";
    public String shortName = "";
    public int tankType = 0;
    public int angle = 45;
    public int barrelX, barrelY;
    public int deltaX, deltaY;
    public int power;
    public int pathIndex = 1;
    public int bonus = 0;
    public int ownerId;
    public int weapon;
    public int health;
    /**
     * Turn phase used by the shown code: 0 idle, 2 charging power, 3 waiting for fired shots to
     * finish, 4 and 5 replay moving and aiming.
     */
    public int state;
    public int gold;
    public int previousScore;
    public int lastGold;
    /**
     * Goals decoded from a replayed shot; getState steers toward them one key press per tick.
     */
    public int targetX, targetAngle, targetPower;
    public int ammo;
    public int animTick;
    public boolean replayPending = false;
    public boolean active = true;
    /**
     * Shots and explosions this tank spawned; state 3 waits until this is empty.
     */
    public Vector units = new Vector();
    public Vector labels = new Vector();
    public Packet replay = null;
    public boolean moved = false;

    public Fortress(Screen screen, Frame[] frames, int layer, int x) {
        super(screen, frames, layer);

        this.x = x;

        // Centres the sprite on x, with the body drawn 2 pixels above centre.
        offsetX = -(width / 2);
        offsetY = -(height / 2 + 2);
        health = maxHealth;
        weapon = 0;
        barrelX = width / 2;
        gold = 0;

        // Barrel tip offset in pixels: fixed-point length times cos or sin, shifted back down; sin
        // is negated because screen y grows downward, so angles above 90 lean the barrel left.
        deltaX = (Trig.multiplyScaled(BARREL_LENGTH, Trig.cos(angle))) >> bitShift;
        deltaY = (Trig.multiplyScaled(BARREL_LENGTH, -Trig.sin(angle))) >> bitShift;
    }

    /**
     * Returns the input bitmask (2 angle up, 4 angle down, 8 left, 16 right, 32 charge). It is 0
     * while the tank is dead or inactive or a powerup is still falling.
     */
    public int getState() {
        int input = 0;

        if (health > 0 && active && BattleScreen.instance.fallingPowerups.size() <= 0) {
            if (this == BattleScreen.instance.leadTank) {
                return game.keyState;
            } else if (replay != null && this == BattleScreen.instance.activeTank) {
                // A remote move is replayed as simulated key presses
                if (replayPending && game.isShown()) {
                    replayPending = false;

                    // Fields are read in the order fire writes them: x, y (skipped), weapon,
                    // angle, power; the replay then starts in state 4, driving to the recorded x.
                    try {
                        state = 4;
                        targetX = replay.readShort();
                        replay.readShort();
                        weapon = replay.readByte();
                        targetAngle = replay.readShort();
                        targetPower = replay.readInt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Phases advance from reaching x (4 to 5) to reaching the angle (5 to 2, power
                    // reset). Entering state 2 here skips setState's charge-button path, so a
                    // replay spends no ammo.
                    if (state == 4 && this.x == targetX) {
                        state = 5;
                    } else if (state == 5 && angle == targetAngle) {
                        power = 0;
                        state = 2;
                    } else if (state == 2 && targetPower == power) {
                        replay = null;
                    }

                    // Each phase emits the key that moves its value toward the target and 0 once
                    // it matches; e.g. targetX 40 from x 37 sends 16 (right) for three ticks if
                    // each step succeeds.
                    switch (state) {
                        case 0:
                        default:
                            break;
                        case 2:
                            if (power < targetPower) {
                                input = 32;
                            }
                            break;
                        case 4:
                            if (targetX < this.x) {
                                input = 8;
                            } else if (targetX > this.x) {
                                input = 16;
                            }
                            break;
                        case 5:
                            if (angle < targetAngle) {
                                input = 2;
                            } else if (angle > targetAngle) {
                                input = 4;
                            }
                    }
                }

                return input;
            } else {
                return input;
            }
        } else {
            return input;
        }
    }

    /**
     * Kinds 0 to 3 switch the weapon to 1 to 4, kind 4 heals without exceeding maxHealth, kind 5
     * adds gold. The label's y is 15 pixels per label already held, so labels stack downward.
     */
    public void collectPowerup(int powerupKind) {
        Projectile menuItem = new Projectile(screen, BattleScreen.instance.tankSprites, 80, this.x, labels.size() * 15, 5);
        menuItem.owner = this;
        switch (powerupKind) {
            case 0:
                menuItem.label = Strings.get(108);
                weapon = 1;
                break;
            case 1:
                menuItem.label = Strings.get(107);
                weapon = 2;
                break;
            case 2:
                menuItem.label = Strings.get(109);
                weapon = 3;
                break;
            case 3:
                menuItem.label = Strings.get(106);
                weapon = 4;
                break;
            case 4:
                menuItem.label = MgsClient.replaceFirst(Strings.get(105), "%U", "" + Projectile.HEALTH_BONUS);
                health = Math.min(maxHealth, health + Projectile.HEALTH_BONUS);
                break;
            case 5:
                menuItem.label = MgsClient.replaceFirst(Strings.get(113), "%U", "" + Projectile.GOLD_BONUS);
                gold += Projectile.GOLD_BONUS;
        }

        labels.addElement(menuItem);
    }

    /**
     * Only the active tank reacts to keys, but every tank runs the phase step, barrel update and
     * gold sync.
     */
    public void setState(int input) {
        moved = false;

        if (this == BattleScreen.instance.activeTank) {
            int heightOffset;
            // Moving needs ammo left. The climb test allows ground at most 1 pixel higher per
            // step: from height 50, 49 passes but 48 is blocked, while any descent passes. The
            // bound keeps half the sprite inside the map.
            if (ammo > 0 && (input & 16) != 0) {
                heightOffset = this.x + 1;
                int cy = BattleScreen.instance.terrain.heightAt(this.x);
                int ny = BattleScreen.instance.terrain.heightAt(heightOffset);
                if (heightOffset < Map.width + offsetX && ny - cy > -2) {
                    this.x = heightOffset;
                    y = BattleScreen.instance.terrain.heightAt(heightOffset);
                    moved = true;
                }
            }

            // Same rules for moving left; the bound keeps x at least half the sprite width from 0.
            if (ammo > 0 && (input & 8) != 0) {
                heightOffset = this.x - 1;
                int cy = BattleScreen.instance.terrain.heightAt(this.x);
                int ny = BattleScreen.instance.terrain.heightAt(heightOffset);
                if (heightOffset >= 0 - offsetX && ny - cy > -2) {
                    this.x = heightOffset;
                    y = BattleScreen.instance.terrain.heightAt(heightOffset);
                    moved = true;
                }
            }

            // One degree per tick, clamped to 20..160.
            if ((input & 2) != 0) {
                angle = Math.min(160, ++angle);
            }

            if ((input & 4) != 0) {
                angle = Math.max(20, --angle);
            }

            // Pressing charge spends one ammo and restarts power from 0; holding it keeps state 2,
            // so ammo is not spent again.
            if ((input & 32) != 0 && state != 2) {
                if (ammo > 0) {
                    --ammo;
                    power = 0;
                    state = 2;
                }
            }

            // Releasing every key while charging fires with the power built so far.
            if (state == 2 && input == 0) {
                fire(weapon, power, angle);
            }
        }

        // Power grows by POWER_STEP per tick while charging, capped at MAX_POWER. In state 3 the
        // turn passes on only after every shot and explosion in units has removed itself.
        switch (state) {
            case 2:
                power = Math.min(MAX_POWER, power + POWER_STEP);
                break;
            case 3:
                if (units.size() < 1) {
                    if (BattleScreen.instance.activeTank == this) {
                        BattleScreen.instance.nextTank();
                    }

                    state = 0;
                }
        }

        deltaX = (Trig.multiplyScaled(BARREL_LENGTH, Trig.cos(angle))) >> bitShift;
        deltaY = (Trig.multiplyScaled(BARREL_LENGTH, -Trig.sin(angle))) >> bitShift;
        Packet data;
        // The lead tank reports its gold change since the previous tick as a type 57 packet;
        // lastGold is updated for every tank so each change is counted once.
        if (gold != lastGold && this == BattleScreen.instance.leadTank) {
            try {
                data = new Packet(2, ownerId, 1);
                data.writeByte(57);
                data.writeInt(gold - lastGold);
                NetworkSync.instance.enqueue(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        lastGold = gold;
    }

    /**
     * The damaged tank earns gold as well: damage times goldRewards[1].
     */
    public void takeDamage(int damage) {
        int value = damage * BattleScreen.goldRewards[1];
        gold += value;
        health -= damage;
        if (health <= 0) {
            explode();
        }

    }

    /**
     * Five shrapnel pieces with horizontal speeds from -4 to 4 units and vertical speeds from -6
     * to 6 units, since nextInt() % 7 can be negative. The big explosion goes into units, so the
     * turn waits for it to finish.
     */
    public void explode() {
        for (int c = -2; c < 3; ++c) {
            Sprite shrapnel = new Projectile(screen, BattleScreen.instance.shrapnelSprites, 20, this.x, y, 0);
            shrapnel.speedY = BattleScreen.random.nextInt() % 7 << bitShift;
            shrapnel.speedX = c * 2 << bitShift;
        }

        units.addElement(new AnimatedEffect(screen, BattleScreen.instance.bigExplosionSprites, 20, this, units));
    }

    /**
     * Enters state 3 and spawns the shots for the weapon, recording them in a type 51 packet of x,
     * y, weapon, angle and power. Weapon 1 fans three kind-2 shots at power minus, equal and plus
     * 3 steps; weapons 2 to 4 use missile kinds 1, 3 and 4. An unknown weapon writes neither angle
     * nor power and spawns nothing.
     */
    public void fire(int weapon, int power, int ang) {
        this.power = power;
        angle = ang;
        state = 3;

        try {
            Packet data = new Packet(2, ownerId, 1);
            data.writeByte(51);
            data.writeShort(this.x);
            data.writeShort(y);
            data.writeByte(weapon);
            Missile singleShot;
            switch (weapon) {
                case 0:
                    data.writeShort(angle);
                    data.writeInt(this.power);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 0, this, this.power);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
                case 1:
                    data.writeShort(angle);
                    data.writeInt(this.power);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 2, this, this.power);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    Missile missileA = new Missile(screen, BattleScreen.instance.shotSprites, 12, 2, this, this.power - POWER_STEP * 3);
                    units.addElement(missileA);
                    Missile missileB = new Missile(screen, BattleScreen.instance.shotSprites, 12, 2, this, this.power + POWER_STEP * 3);
                    units.addElement(missileB);
                    break;
                case 2:
                    data.writeShort(angle);
                    data.writeInt(this.power);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 1, this, this.power);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
                case 3:
                    data.writeShort(angle);
                    data.writeInt(this.power);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 3, this, this.power);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
                case 4:
                    data.writeShort(angle);
                    data.writeInt(this.power);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 4, this, this.power);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
            }

            // Only the lead tank sends, and replayed shots run on a tank that is not the lead
            // tank, so they are not sent again.
            if (this == BattleScreen.instance.leadTank) {
                NetworkSync.instance.enqueue(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * While moving, a sprite with more than 5 frames alternates between frameIndex and frameIndex
     * + 4 on each paint.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        if (active && health > 0) {
            int addFrame = 0;
            if (moved && frames.length > 5) {
                ++animTick;
                addFrame = animTick % 2 * 4;
            }

            frames[frameIndex + addFrame].draw(g, this.x + this.offsetX + offsetX, y + this.offsetY + offsetY, frames[frameIndex].index);
            g.setColor(0);
            // Barrel line runs from barrelX/barrelY on the sprite to that point plus
            // deltaX/deltaY.
            g.drawLine(this.x + offsetX + this.offsetX + barrelX, y + offsetY + this.offsetY + barrelY, this.x + offsetX + this.offsetX + deltaX + barrelX, y + offsetY + this.offsetY + deltaY + barrelY);
            int hx = this.x + offsetX - 10;
            int hy = y + offsetY + this.offsetY + 14;
            g.setColor(0);
            g.fillRect(hx, hy, 20, 6);
            g.setColor(52224);
            // Inner bar is 18 pixels scaled by health/maxHealth inside a 20 by 6 box; e.g. 50 of
            // 100 gives 9 pixels.
            g.fillRect(hx + 1, hy + 1, (Trig.multiplyScaled(18 << bitShift, Trig.divideScaled(health << bitShift, maxHealth << bitShift))) >> bitShift, 4);
        }
    }
}
