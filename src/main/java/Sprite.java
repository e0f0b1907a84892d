import javax.microedition.lcdui.Display;

/**
 * One object of a level, made from its level record: the hero and the partner (kinds 1 and 0),
 * people (other kind-1 records), enemies (2), the exit (4), pickups (5), shots (7, made in play),
 * the shadow (8), quake stones (10), floor marks (11), signs and talkers (12), and the dialog that
 * GameScreen.activeDialog shows. Positions are 8.8 fixed point; the image entry is the kind.
 * <p>
 * Record layout after the length byte: 1 kind, 2 subtype, 3 flags (8 may spawn, 4 spawns off
 * view, 16 a person drawn last), 4 a string id (people, signs), 5..6 x, 7..8 y, 10 for kind 1: 0
 * the hero, 12 for talkers: the payload, whose bytes are the string ids of its pages.
 */
public final class Sprite {

    public static Sprite hero;
    public static Sprite partner;
    public static Sprite sidekick;
    public static Sprite swapSprite;
    public static int camX;
    public static int camY;
    public static int shake;
    public static int score;
    public static int totalScore;
    public static int coins;
    public static int gems;
    public static int gemCount;
    public static int keys;
    public static int lives;
    public static int weapon;
    public static boolean sidekickActive;
    public static int introStep;

    public int posX;
    public int posY;
    public int kind;
    public int state;
    public int animId;
    public int animIndex;
    public int hitRadius = 6;
    public int health;
    public int maxHealth;
    public int speed;
    public int ammo;
    public int charge;
    public int cooldown;
    public int spriteIndex;
    public int lifeTimer;
    public boolean active = true;
    /**
     * True while the sprite lives; clearing it makes updateObjects remove the sprite.
     */
    public boolean dead = true;
    public boolean keepAlive;
    public boolean persistent;
    public boolean priority;
    public boolean dismissed;
    private int subtype;
    private byte animFrame;
    /**
     * For the dialog: its pages and the talker the bubble points at.
     */
    private byte[] pages;
    private int speaker;

    public Sprite() {
    }

    public Sprite(int kind) {
        this.kind = kind;
    }

    public final void setup(int index) {
        byte[] data = GameScreen.levelData;
        int at = GameScreen.objectOffsets[index];
        kind = data[at + 1];
        subtype = data[at + 2];
        posX = GameScreen.readU16(data, at + 5) << 8;
        posY = GameScreen.readU16(data, at + 7) << 8;

        switch (kind) {
            case 0:
                keepAlive = true;
                maxHealth = 90;
                health = 90;
                speed = 3;
                break;
            case 1:
                if (data[at + 10] == 0) {
                    keepAlive = true;
                    maxHealth = 40;
                } else {
                    priority = (data[at + 3] & 16) != 0;
                    setAnim(4, (byte) 0);
                }
                break;
            case 2:
                health = 3;
                speed = 1;
                persistent = subtype == 1;
                break;
            case 5:
                hitRadius = 5;
                setAnim(subtype, (byte) 0);
                break;
            case 10:
                hitRadius = 10;
                break;
            case 11:
                setAnim(3 + subtype, (byte) 0);
                break;
            default:
                hitRadius = 8;
                break;
        }
    }

    /**
     * Starts the hero's level: full health, walking speed, and every counter at 0. gemCount is the
     * number of gems the level holds. The ending world opens its dialog at once.
     */
    public final void init() {
        health = maxHealth;
        speed = 3;
        ammo = 0;
        charge = 0;
        score = 0;
        coins = 0;
        gems = 0;
        keys = 0;
        weapon = 0;
        lives = 0;
        gemCount = 0;

        for (int i = 0; i < GameScreen.objectCount; i++) {
            int at = GameScreen.objectOffsets[i];
            if (GameScreen.levelData[at + 1] == 5 && GameScreen.levelData[at + 2] == 1) {
                gemCount++;
            }
        }

        if (GameScreen.worldIndex == 6) {
            openDialog(null, -1);
        }
    }

    public final void think() {
        Sprite player = sidekickActive ? sidekick : hero;

        if (this == GameScreen.activeDialog) {
            thinkDialog();
            return;
        }

        switch (kind) {
            case 0:
            case 1:
                if (this == player) {
                    control();
                } else if (kind == 1 && this != hero && GameScreen.hudTimer == 0 && near(player, 24)) {
                    say(record(4), spriteIndex);
                }
                break;
            case 2:
                move(sign(player.posX - posX) * speed, sign(player.posY - posY) * speed, true);
                if (cooldown == 0 && player.health > 0 && touches(player)) {
                    cooldown = 6;
                    hurt(player, 10);
                }
                break;
            case 4:
                if (touches(player)) {
                    endLevel();
                }
                break;
            case 5:
                if (touches(player)) {
                    collect(player);
                }
                break;
            case 7:
                posX += (animIndex == 2 ? -speed : animIndex == 3 ? speed : 0) << 8;
                posY += (animIndex == 1 ? -speed : animIndex == 0 ? speed : 0) << 8;
                if (--lifeTimer <= 0 || GameScreen.isBlocked(posX >> 8, posY >> 8, false) || strike(this, hitRadius + 6)) {
                    dead = false;
                }
                break;
            case 10:
                // A quake stone shakes the view from the hero's touch on; GameScreen does the
                // shaking while it lies inactive in state 1.
                if (touches(player)) {
                    state = 1;
                    active = false;
                }
                break;
            case 12:
                if (state == 0 && touches(player)) {
                    state = 1;
                    if (subtype == 2) {
                        openDialog(GameScreen.pendingPayloads[record(12)], spriteIndex);
                    } else {
                        // A sign: a modal message until fire, read once.
                        GameScreen.hudMode = 2;
                        GameScreen.hudText = GameScreen.getString(record(4));
                        GameScreen.pressedMask = 0x1010;
                        GameScreen.hudTimer = 1;
                        dead = false;
                    }
                }
                break;
            default:
                break;
        }

        updatePhysics();
    }

    /**
     * Advances the current animation, whose frames are an extra record of the kind's image entry.
     */
    public final void updatePhysics() {
        if (++animFrame >= GameScreen.extraData[GameScreen.extraOffsets[kind][animId]]) {
            animFrame = 0;
        }
    }

    public final void draw(int camX, int camY) {
        GameScreen.drawImageFrame(kind, GameScreen.getExtraByte(kind, animId, animFrame), (posX >> 8) - camX, (posY >> 8) - camY + 13, false, GameScreen.graphics, false);
    }

    public final void setAnim(int anim, byte frame) {
        animId = anim;
        animFrame = frame;
    }

    /**
     * Writes back what must last: an object collected or killed for good never spawns again. A
     * persistent enemy keeps its spawn bit and comes back.
     */
    public final void release() {
        if (!dead && !persistent) {
            GameScreen.levelData[GameScreen.objectOffsets[spriteIndex] + 3] &= ~8;
        }
    }

    public final void destroy() {
        // The shadow and the dialog hold no slot of their own.
        if (GameScreen.sprites[spriteIndex] == this) {
            GameScreen.sprites[spriteIndex] = null;
        }
    }

    /**
     * The camera follows the controlled character, halfway a frame, kept within the map; snap
     * jumps there and has the map redrawn whole.
     */
    public static final void updateCamera(boolean snap) {
        Sprite player = sidekickActive ? sidekick : hero;
        int x = clamp(player.posX - (64 << 8), (GameScreen.mapWidth << 11) - (128 << 8));
        int y = clamp(player.posY - (59 << 8), (GameScreen.mapHeight << 11) - 30464);

        if (snap) {
            camX = x;
            camY = y;
            GameScreen.cameraDirty = true;
        } else {
            camX += (x - camX) >> 1;
            camY += (y - camY) >> 1;
        }
    }

    /**
     * The controlled character back at its start with full health.
     */
    public static final void respawn() {
        Sprite player = sidekickActive ? sidekick : hero;
        int at = GameScreen.objectOffsets[player.spriteIndex];
        player.posX = GameScreen.readU16(GameScreen.levelData, at + 5) << 8;
        player.posY = GameScreen.readU16(GameScreen.levelData, at + 7) << 8;
        player.health = player.maxHealth;
        updateCamera(true);
    }

    /**
     * The held direction keys walk, fire attacks. The hero takes over the partner by touching it.
     */
    private final void control() {
        if (health <= 0) {
            return;
        }

        int held = GameScreen.heldKeys;
        int dx = 0;
        int dy = 0;

        if ((held & 0x201) != 0) {
            dy = -speed;
            animIndex = 1;
        } else if ((held & 0x8002) != 0) {
            dy = speed;
            animIndex = 0;
        }

        if ((held & 0x804) != 0) {
            dx = -speed;
            animIndex = 2;
        } else if ((held & 0x2008) != 0) {
            dx = speed;
            animIndex = 3;
        }

        move(dx, dy, false);

        if (animId != animIndex) {
            setAnim(animIndex, (byte) 0);
        }

        if ((GameScreen.pressedKeys & 0x1010) != 0) {
            attack();
        }

        if (this == hero && sidekick == null && partner != null && touches(partner)) {
            sidekick = partner;
            sidekickActive = true;
            lives = 2;
            partner.health = partner.maxHealth;
        }
    }

    /**
     * Walls stop a move on each axis; walkers (enemies) are also stopped by collision type 3.
     */
    private final void move(int dx, int dy, boolean walker) {
        if (dx != 0 && !GameScreen.isBlocked((posX >> 8) + dx, posY >> 8, walker)) {
            posX += dx << 8;
        }

        if (dy != 0 && !GameScreen.isBlocked(posX >> 8, (posY >> 8) + dy, walker)) {
            posY += dy << 8;
        }
    }

    /**
     * Weapon 1 shoots while the hero has ammo, from the first free slot after the level objects;
     * otherwise the attack strikes an enemy within reach.
     */
    private final void attack() {
        if (weapon == 1 && hero.ammo > 0) {
            for (int i = GameScreen.objectCount; i < GameScreen.sprites.length; i++) {
                if (GameScreen.sprites[i] == null) {
                    hero.ammo--;
                    Sprite shot = new Sprite(7);
                    shot.spriteIndex = i;
                    shot.posX = posX;
                    shot.posY = posY;
                    shot.animIndex = animIndex;
                    shot.speed = 6;
                    shot.lifeTimer = 20;
                    shot.hitRadius = 3;
                    GameScreen.sprites[i] = shot;
                    return;
                }
            }
            return;
        }

        strike(this, hitRadius + 12);
    }

    /**
     * One live enemy within reach of from loses a point of health; at none it is killed, and a
     * persistent one waits lifeTimer frames before it may come back.
     */
    private static final boolean strike(Sprite from, int reach) {
        for (int i = 0; i < GameScreen.objectCount; i++) {
            Sprite enemy = GameScreen.sprites[i];

            if (enemy != null && enemy.kind == 2 && enemy.dead && enemy.active && from.near(enemy, reach)) {
                if (--enemy.health <= 0) {
                    enemy.dead = false;
                    score += 10;
                    if (enemy.persistent) {
                        enemy.lifeTimer = 30;
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * An enemy's hit. The hero's death starts GameScreen's game over; the sidekick loses a life
     * and starts again, and after its last one the hero takes over again.
     */
    private static final void hurt(Sprite player, int damage) {
        player.health -= damage;
        GameScreen.flashTimer = 6;

        if (GameScreen.vibrationEnabled) {
            Display.getDisplay(GameScreen.midlet).vibrate(200);
        }

        if (player.health <= 0) {
            player.health = 0;

            if (player == hero) {
                GameScreen.gameOver = true;
            } else if (--lives > 0) {
                respawn();
            } else {
                sidekickActive = false;
            }
        }
    }

    private final void collect(Sprite player) {
        switch (subtype) {
            case 0:
                coins++;
                score += 5;
                break;
            case 1:
                gems++;
                score += 50;
                break;
            case 2:
                keys++;
                score += 20;
                break;
            case 3:
                hero.ammo += 5;
                weapon = 1;
                break;
            default:
                player.health = player.maxHealth;
                break;
        }

        // Strings 10.. name the pickups.
        GameScreen.hudMode = 1;
        GameScreen.hudValue = 10 + subtype;
        GameScreen.hudTimer = 1;
        dead = false;
    }

    private static final void endLevel() {
        totalScore += score;
        GameScreen.loadProgress(true);
        GameScreen.levelRating = gems >= gemCount ? 1 : 0;
        GameScreen.gameState = 13;
    }

    /**
     * The dialog stops play (drawSprites off) and shows its first page over the talker.
     */
    private static final void openDialog(byte[] pages, int speaker) {
        Sprite dialog = new Sprite(12);
        dialog.setAnim(2, (byte) 0);
        dialog.pages = pages;
        dialog.speaker = speaker;
        GameScreen.activeDialog = dialog;
        GameScreen.drawSprites = false;
        introStep = 0;

        if (pages != null) {
            introStep = pages.length - 1;
            say(pages[0], speaker);
        }
    }

    /**
     * Fire turns a page while introStep pages are left; GameScreen dismisses the last one, and
     * play then resumes. The ending world's dialog ends the level once the credits have scrolled.
     */
    private final void thinkDialog() {
        if (dismissed) {
            GameScreen.drawSprites = true;
            GameScreen.hudTimer = 0;
            destroy();
            GameScreen.activeDialog = null;
            return;
        }

        if (pages == null) {
            if (GameScreen.creditsShown) {
                endLevel();
            }
            return;
        }

        if ((GameScreen.pressedKeys & 0x1010) != 0 && introStep > 0) {
            // The press is used up here, so GameScreen does not also dismiss the page it opens.
            GameScreen.pressedKeys = 0;
            introStep--;
            say(pages[pages.length - 1 - introStep], speaker);
        }

        // The bubble stays up as long as the dialog.
        GameScreen.hudTimer = 1;
    }

    private static final void say(int stringId, int speaker) {
        GameScreen.hudMode = 14;
        GameScreen.hudValue = stringId;
        GameScreen.targetSprite = speaker;
        GameScreen.buildHudBuffer();
        GameScreen.hudTimer = 1;
    }

    private final boolean touches(Sprite other) {
        return near(other, hitRadius + other.hitRadius);
    }

    /**
     * A byte of this object's level record.
     */
    private final byte record(int offset) {
        return GameScreen.levelData[GameScreen.objectOffsets[spriteIndex] + offset];
    }

    private final boolean near(Sprite other, int range) {
        int dx = (other.posX - posX) >> 8;
        int dy = (other.posY - posY) >> 8;
        return dx < range && dx > -range && dy < range && dy > -range;
    }

    private static final int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    private static final int clamp(int value, int max) {
        return value < 0 ? 0 : value > max ? max : value;
    }
}
