/*
 * Represents a flag sprite that stores its position in 16.16 fixed point, loads its image at
 * construction and draws it relative to the Banner camera unless hidden; its update, load and save
 * methods do nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Flag extends Sprite {

    /**
     * 标识图标是否显示
     */
    boolean visible = true;

    /**
     * 图片
     */
    private Image image;

    /**
     * 构造方法<br>
     * 旗子所在坐标
     * @param x 水平坐标
     * @param y 垂直坐标
     */
    Flag(int x, int y) {
        // Each coordinate gets 16 added and is shifted into the high 16 bits; x = 100 stores 116
        // << 16, which paint turns back into 116 with >> 16.
        this.posX = (x + 16) << 16;
        this.posY = (y + 16) << 16;
        System.out.println("new Flag x = " + x + ", y = " + y);
        typeId = 10;
        loadImage();
    }

    /**
     * 初始化时若图片未被加载，则加载图片
     */
    private void loadImage() {
        if (image == null) {
            image = MainCanvas.loadImage(41130, 276, 2);
        }
    }

    /**
     * 销毁图片对象
     */
    public final void destroy() {
        image = null;
    }

    /**
     * 绘制
     * @param graphics Graphics
     */
    public final void paint(Graphics graphics) {
        if (!visible) {
            return;
        }

        int drawX = (this.posX >> 16) - Banner.cameraX;
        int drawY = (this.posY >> 16) - Banner.cameraY;
        // Resets the clip to the full 240x320 area before drawing.
        graphics.setClip(0, 0, 240, 320);

        // The anchor puts the stored point at the image's bottom centre.
        graphics.drawImage(image, drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * 更新
     * @param deltaTime 时间
     */
    public final void update(int deltaTime) {}

    /**
     * 载入
     * @param dataInputStream 类 DataInputStream
     */
    public final void load(DataInputStream dataInputStream) throws IOException {}

    /**
     * 保存
     * @param dataOutputStream 类 DataOutputStream
     */
    public final void save(DataOutputStream dataOutputStream) throws IOException {}
}
