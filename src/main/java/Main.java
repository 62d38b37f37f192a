/*
 * Starts the game: the constructor builds a GameCanvas bound to this MIDlet's Display, and
 * startApp shows it and runs it as a thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 主类，继承自MIDlet，作为游戏入口
public class Main extends MIDlet {
    // 显示对象
    private Display display;

    // 主界面
    private GameCanvas canvas;

    // 主循环线程
    private Thread thread;

    // 构造器
    public Main() {
        // 获取显示对象
        display = Display.getDisplay(this);

        // 初始化主界面
        canvas = new GameCanvas(this, display);
    }

    // 暂停时不做处理
    protected void pauseApp() {
    }

    // 启动游戏
    protected void startApp() {
        // 显示主界面
        display.setCurrent(canvas);

        // startApp can run again after a pause, so the canvas thread is created and started only
        // once.
        if (thread == null) {
            thread = new Thread(canvas);
            thread.start();
        }
    }

    // 销毁游戏
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
