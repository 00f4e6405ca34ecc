import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Fortress extends Sprite {
    static public final int SIZE_SMALL = 8 << Sprite.bitShift;
    static public final int SIZE_LARGE = 12 << Sprite.bitShift;
    static public final int STEP = (1 << Sprite.bitShift) / 4;
    static public int maxHealth = 100;

    public String text = "";
    public String subtitle = "";
    public int level = 0;
    public int angle = 45;
    public int offsetX2, offsetY2;
    public int deltaX, deltaY;
    public int progress;
    public int pathIndex = 1;
    public int bonus = 0;
    public int ownerId;
    public int upgradeStep;
    public int range;
    public int state;
    public int gold;
    public int previousWidth;
    public int lastGold;
    public int targetPos, targetEnd, targetTimer;
    public int ammo;
    public int animTick;
    public boolean pendingSelect = false;
    public boolean active = true;
    public Vector units = new Vector();
    public Vector menuItems = new Vector();
    public Packet network = null;
    public boolean moved = false;

    public Fortress(Screen screen, Frame[] frames, int layer, int x) {
        super(screen, frames, layer);

        this.x = x;
        y = y;

        offsetX = -(width / 2);
        offsetY = -(height / 2 + 2);
        range = maxHealth;
        upgradeStep = 0;
        offsetX2 = width / 2;
        gold = 0;

        deltaX = (Trig.multiplyScaled(SIZE_SMALL, Trig.cos(angle))) >> bitShift;
        deltaY = (Trig.multiplyScaled(SIZE_SMALL, -Trig.sin(angle))) >> bitShift;
    }

    public int getState() {
        int input = 0;
        MgsClient screen = game;

        if (range > 0 && active && BattleScreen.instance.shots.size() <= 0) {
            if (this == BattleScreen.instance.leadTank) {
                return screen.keyState;
            } else if (network != null && this == BattleScreen.instance.activeTank) {
                // A remote move is replayed as simulated key presses
                if (pendingSelect && ((Displayable) screen).isShown()) {
                    pendingSelect = false;

                    try {
                        state = 4;
                        targetPos = network.readShort();
                        network.readShort();
                        upgradeStep = network.readByte();
                        targetEnd = network.readShort();
                        targetTimer = network.readInt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (state == 4 && this.x == targetPos) {
                        state = 5;
                    } else if (state == 5 && angle == targetEnd) {
                        progress = 0;
                        state = 2;
                    } else if (state == 2 && targetTimer == progress) {
                        network = null;
                    }

                    switch (state) {
                        case 0:
                        default:
                            break;
                        case 2:
                            if (progress < targetTimer) {
                                input = 32;
                            }
                            break;
                        case 4:
                            if (targetPos < this.x) {
                                input = 8;
                            } else if (targetPos > this.x) {
                                input = 16;
                            }
                            break;
                        case 5:
                            if (angle < targetEnd) {
                                input = 2;
                            } else if (angle > targetEnd) {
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

    public void addMenuOption(int weaponIndex) {
        Projectile menuItem = new Projectile(screen, BattleScreen.instance.tankSprites, 80, this.x, menuItems.size() * 15, 5);
        menuItem.owner = this;
        switch (weaponIndex) {
            case 0:
                menuItem.label = Strings.get(108);
                upgradeStep = 1;
                break;
            case 1:
                menuItem.label = Strings.get(107);
                upgradeStep = 2;
                break;
            case 2:
                menuItem.label = Strings.get(109);
                upgradeStep = 3;
                break;
            case 3:
                menuItem.label = Strings.get(106);
                upgradeStep = 4;
                break;
            case 4:
                menuItem.label = MgsClient.replaceFirst(Strings.get(105), "%U", "" + Projectile.SHOT_LIMIT);
                range = Math.min(maxHealth, range + Projectile.SHOT_LIMIT);
                break;
            case 5:
                menuItem.label = MgsClient.replaceFirst(Strings.get(113), "%U", "" + Projectile.BLAST_LIMIT);
                gold += Projectile.BLAST_LIMIT;
        }

        menuItems.addElement(menuItem);
    }

    public void setState(int input) {
        moved = false;

        if (this == BattleScreen.instance.activeTank) {
            int heightOffset;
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

            if ((input & 2) != 0) {
                angle = Math.min(160, ++angle);
            }

            if ((input & 4) != 0) {
                angle = Math.max(20, --angle);
            }

            if ((input & 32) != 0 && state != 2) {
                if (ammo > 0) {
                    --ammo;
                    progress = 0;
                    state = 2;
                }
            }

            if (state == 2 && input == 0) {
                fire(upgradeStep, progress, angle);
            }
        }

        switch (state) {
            case 2:
                progress = Math.min(SIZE_LARGE, progress + STEP);
                break;
            case 3:
                if (units.size() < 1) {
                    if (BattleScreen.instance.activeTank == this) {
                        BattleScreen.instance.nextTank();
                    }

                    state = 0;
                }
        }

        deltaX = (Trig.multiplyScaled(SIZE_SMALL, Trig.cos(angle))) >> bitShift;
        deltaY = (Trig.multiplyScaled(SIZE_SMALL, -Trig.sin(angle))) >> bitShift;
        Packet data;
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

    public void takeDamage(int damage) {
        int value = damage * BattleScreen.terrainHeights[1];
        gold += value;
        range -= damage;
        if (range <= 0) {
            explode();
        }

    }

    public void explode() {
        for (int c = -2; c < 3; ++c) {
            Sprite shrapnel = new Projectile(screen, BattleScreen.instance.shrapnelSprites, 20, this.x, y, 0);
            shrapnel.speedY = BattleScreen.random.nextInt() % 7 << bitShift;
            shrapnel.speedX = c * 2 << bitShift;
        }

        units.addElement(new AnimatedEffect(screen, BattleScreen.instance.bigExplosionSprites, 20, this, units));
    }

    public void fire(int upgrade, int progress, int ang) {
        this.progress = progress;
        angle = ang;
        state = 3;

        try {
            Packet data = new Packet(2, ownerId, 1);
            data.writeByte(51);
            data.writeShort(this.x);
            data.writeShort(y);
            data.writeByte(upgrade);
            Missile singleShot;
            switch (upgrade) {
                case 0:
                    data.writeShort(angle);
                    data.writeInt(this.progress);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 0, this, this.progress);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
                case 1:
                    data.writeShort(angle);
                    data.writeInt(this.progress);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 2, this, this.progress);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    Missile missileA = new Missile(screen, BattleScreen.instance.shotSprites, 12, 2, this, this.progress - STEP * 3);
                    units.addElement(missileA);
                    Missile missileB = new Missile(screen, BattleScreen.instance.shotSprites, 12, 2, this, this.progress + STEP * 3);
                    units.addElement(missileB);
                    break;
                case 2:
                    data.writeShort(angle);
                    data.writeInt(this.progress);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 1, this, this.progress);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
                case 3:
                    data.writeShort(angle);
                    data.writeInt(this.progress);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 3, this, this.progress);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
                case 4:
                    data.writeShort(angle);
                    data.writeInt(this.progress);
                    singleShot = new Missile(screen, BattleScreen.instance.shotSprites, 12, 4, this, this.progress);
                    units.addElement(singleShot);
                    BattleScreen.instance.focusTarget = singleShot;
                    break;
            }

            if (this == BattleScreen.instance.leadTank) {
                NetworkSync.instance.enqueue(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        if (active && range > 0) {
            int addFrame = 0;
            if (moved && frames.length > 5) {
                ++animTick;
                addFrame = animTick % 2 * 4;
            }

            frames[frameIndex + addFrame].draw(g, this.x + this.offsetX + offsetX, y + this.offsetY + offsetY, frames[frameIndex].index);
            g.setColor(0);
            g.drawLine(this.x + offsetX + this.offsetX + offsetX2, y + offsetY + this.offsetY + offsetY2, this.x + offsetX + this.offsetX + deltaX + offsetX2, y + offsetY + this.offsetY + deltaY + offsetY2);
            int hx = this.x + offsetX - 10;
            int hy = y + offsetY + this.offsetY + 14;
            g.setColor(0);
            g.fillRect(hx, hy, 20, 6);
            g.setColor(52224);
            g.fillRect(hx + 1, hy + 1, (Trig.multiplyScaled(18 << bitShift, Trig.divideScaled(range << bitShift, maxHealth << bitShift))) >> bitShift, 4);
        }
    }
}
