/*
 * A shot fired by a tank, moved in fixed point with wind and gravity on each setState call.
 * traceLine walks the pixels crossed since the last position and lands on the first solid terrain,
 * carving a crater, while hitTarget checks powerups and tanks for a direct hit and pays out gold.
 * Every explosion and split shot added by these methods goes into the owner's units list, and
 * remove takes the shot out again, which is what lets the owner end its turn. Kind 1 splits in
 * mid-air and kind 4 splits on landing.
 */
import javax.microedition.lcdui.Graphics;

public class Missile extends Sprite {
    /**
     * Damage per missile kind, indexed by kind.
     */
    public static int[] damages;
    public Fortress owner;
    public int power;
    public int angle;
    public int kind;
    public int size;
    public int damage;

    /**
     * Launches from the owner's barrel tip at the owner's current angle, with velocity power times
     * cos and minus sin so angles up to 180 start upward. size is the crater size passed to carve;
     * kind 3 doubles it.
     */
    public Missile(Screen screen, Frame[] frames, int layer, int kind, Fortress owner, int power) {
        super(screen, frames, layer);
        this.owner = owner;
        offsetX = -(width / 2);
        offsetY = -(height / 2);
        this.kind = kind;
        this.x = owner.x + owner.offsetX + owner.barrelX + owner.deltaX;
        y = owner.y + owner.offsetY + owner.barrelY + owner.deltaY;
        previousX = this.x;
        previousY = y;
        fixedX = this.x << bitShift;
        fixedY = y << bitShift;
        this.power = power;
        angle = owner.angle;
        speedX = Trig.multiplyScaled(power, Trig.cos(angle));
        speedY = Trig.multiplyScaled(power, -Trig.sin(angle));
        damage = damages[kind];
        size = kind == 3 ? 24 : 12;
        Screen.game.keyState = 0;
    }

    /**
     * Spawns a shot at an explicit position and fixed-point velocity, as split shots use.
     */
    public Missile(Screen screen, Frame[] frames, int layer, int kind, Fortress owner, int x, int y, int speedX, int speedY) {
        super(screen, frames, layer);
        this.owner = owner;
        offsetX = -(width / 2);
        offsetY = -(height / 2);
        this.kind = kind;
        this.x = x;
        this.y = y;
        previousX = x;
        previousY = y;
        fixedX = x << bitShift;
        fixedY = y << bitShift;
        this.speedX = speedX;
        this.speedY = speedY;
        damage = damages[kind];
        size = kind == 3 ? 24 : 12;
        Screen.game.keyState = 0;
    }

    public void setState(int keyState) {
        // Wind shifts x on every tick, and gravity is added to the fall speed after the move.
        fixedX += speedX + BattleScreen.instance.wind;
        fixedY += speedY;
        speedY += halfUnit;
        x = fixedX >> bitShift;
        y = fixedY >> bitShift;
        Missile split;
        int c;
        switch (kind) {
            case 1:
                // Splits into five shots once it starts falling
                if (speedY > 0) {
                    new AnimatedEffect(screen, BattleScreen.instance.explosionSprites, 20, this, owner.units);
                    c = -2;

                    while (c < 3) {
                        split = new Missile(screen, BattleScreen.instance.shotSprites, 12, 0, owner, x, y, c << bitShift, -(4 << bitShift));
                        owner.units.addElement(split);
                        if (c == 0) {
                            BattleScreen.instance.focusTarget = split;
                        }
                        ++c;
                    }

                    remove();
                    break;
                } else {
                    traceLine();
                    hitTarget();
                }
                break;
            default:
                traceLine();
                hitTarget();
        }

        // There is no top bound, so a shot may leave the top and fall back. Leaving the sides by
        // more than half its width, or reaching the bottom, drops it and returns the camera to the
        // active tank.
        if (x < 0 - width / 2 || y >= Map.height || x > Map.width + width / 2) {
            BattleScreen.instance.focusTarget = BattleScreen.instance.activeTank;
            remove();
        }

        // Kept so the next traceLine starts from here.
        previousX = x;
        previousY = y;
    }

    public void paint(Graphics g, int offX, int offY) {
        g.setColor(0);
        g.fillArc(x + offX + offsetX, y + offY + offsetY, 6, 6, 0, 360);
    }

    /**
     * Leaving owner.units is what lets the owner's state 3 end the turn.
     */
    public void remove() {
        screen.queueRemove(this);
        owner.units.removeElement(this);
    }

    /**
     * Checks powerups first, then tanks; on the first hit it removes the missile and returns true.
     * Neither case carves terrain.
     */
    public boolean hitTarget() {
        Projectile menuItem;
        Fortress tank;
        if (BattleScreen.instance.powerups.size() > 0) {
            for (int c = 0; c < BattleScreen.instance.powerups.size(); ++c) {
                menuItem = (Projectile) BattleScreen.instance.powerups.elementAt(c);
                if (collidesWith(menuItem)) {
                    owner.collectPowerup(menuItem.powerupKind);
                    menuItem.remove();
                    AnimatedEffect effect = new AnimatedEffect(screen, BattleScreen.instance.explosionSprites, 20, this, owner.units);
                    if (BattleScreen.instance.focusTarget == this) {
                        BattleScreen.instance.focusTarget = effect;
                    }

                    owner.units.addElement(effect);
                    remove();
                    return true;
                }
            }
        }

        for (int c = 0; c < BattleScreen.instance.tanks.size(); ++c) {
            tank = (Fortress) BattleScreen.instance.tanks.elementAt(c);
            if (collidesWith(tank) && tank.active && tank.health > 0) {
                int amount;
                // Hitting another tank pays damage times goldRewards[0], shown as a floating value
                // at the victim. A kill pays goldRewards[2], or goldRewards[3] if the shooter hit
                // itself.
                if (tank != owner) {
                    amount = damage * BattleScreen.goldRewards[0];
                    owner.gold += amount;
                    menuItem = new Projectile(screen, BattleScreen.instance.powerupSprites, 40, tank.x, tank.y, 3);
                    menuItem.value = amount;
                }

                tank.takeDamage(damage);
                if (tank.health <= 0) {
                    if (tank != owner) {
                        amount = BattleScreen.goldRewards[2];
                        owner.gold += amount;
                        menuItem = new Projectile(screen, BattleScreen.instance.powerupSprites, 40, tank.x, tank.y, 3);
                        menuItem.value = amount;
                    } else {
                        amount = BattleScreen.goldRewards[3];
                        owner.gold += amount;
                        menuItem = new Projectile(screen, BattleScreen.instance.powerupSprites, 40, tank.x, tank.y, 3);
                        menuItem.value = amount;
                    }
                }

                Sprite boom = new AnimatedEffect(screen, BattleScreen.instance.explosionSprites, 20, this, owner.units);
                if (BattleScreen.instance.focusTarget == this) {
                    BattleScreen.instance.focusTarget = boom;
                }

                owner.units.addElement(boom);
                remove();
                return true;
            }
        }

        return false;
    }

    // Walks the segment from the previous to the current position and lands on the first solid terrain point
    public void traceLine() {
        int cx;
        int cy;
        // Only traced while x is on the map. Bresenham with doubled deltas keeps the error
        // integer; from (10,20) to (14,22) it tests (11,21), (12,21), (13,22), (14,22). The start
        // point is not tested.
        if (x < Map.width && x >= 0) {
            cx = previousX;
            cy = previousY;
            int nx = this.x;
            int ny = y;
            int dy = ny - cy;
            int dx = nx - cx;
            int incy;
            if (dy < 0) {
                dy = -dy;
                incy = -1;
            } else {
                incy = 1;
            }

            int incx;
            if (dx < 0) {
                dx = -dx;
                incx = -1;
            } else {
                incx = 1;
            }

            dy <<= 1;
            dx <<= 1;
            int y2 = cy;
            int ny2 = ny;
            int err;
            if (dx > dy) {
                err = dy - (dx >> 1);

                while (cx != nx) {
                    int min;
                    int max;
                    if (err >= 0) {
                        y2 += incy;
                        err -= dx;
                    }

                    cx += incx;
                    err += dy;
                    Map map = BattleScreen.instance.terrain;
                    // Clamped before isSolid; landAt still receives the unclamped point.
                    min = Math.min(Map.width - 1, Math.max(0, cx));
                    max = Math.min(Map.height - 1, Math.max(0, y2));
                    if (map.isSolid(min, max)) {
                        this.landAt(cx, y2);
                        return;
                    }
                }

                return;
            } else {
                err = dx - (dy >> 1);

                while (y2 != ny2) {
                    if (err >= 0) {
                        cx += incx;
                        err -= dy;
                    }

                    y2 += incy;
                    err += dx;
                    Map map = BattleScreen.instance.terrain;
                    int min = Math.min(Map.width - 1, Math.max(0, cx));
                    int max = Math.min(Map.height - 1, Math.max(0, y2));
                    if (map.isSolid(min, max)) {
                        this.landAt(cx, y2);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Snaps to the impact point, carves a crater of the missile's size, and plays an explosion
     * that takes the camera if it was following this shot. Kind 4 then throws three kind-0 shots
     * upward at 5 units with horizontal speeds -1, 0 and 1, with the camera on the middle one.
     */
    public void landAt(int cx, int cy) {
        x = cx;
        y = cy;
        BattleScreen.instance.terrain.carve(x, y, size);
        AnimatedEffect effect = new AnimatedEffect(screen, BattleScreen.instance.explosionSprites, 20, this, owner.units);
        if (BattleScreen.instance.focusTarget == this) {
            BattleScreen.instance.focusTarget = effect;
        }

        owner.units.addElement(effect);
        if (kind == 4) {
            for (int c = -1; c < 2; ++c) {
                Missile split = new Missile(screen, BattleScreen.instance.shotSprites, 12, 0, owner, x, y, (1 << bitShift) * c, -(5 << bitShift));
                owner.units.addElement(split);
                if (c == 0) {
                    BattleScreen.instance.focusTarget = split;
                }
            }
        }

        remove();
    }
}
