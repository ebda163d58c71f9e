/*
 * Launches the game: startApp reads MIDlet properties and logs them, then makes sure a GameCanvas
 * exists and is on the display. pauseApp and destroyApp forward to the canvas's hideNotify and
 * setState(3).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MonsterTruckMIDlet extends MIDlet{
 String version="";
 String appKey="";
 String analyticsFlag="1";
 boolean analyticsOn;
 private MainCanvas screen;

 public MonsterTruckMIDlet(){
 }

 public void startApp(){
  try{
   {
    version=getAppProperty("MIDlet-Version");
    // getAppProperty returns null when ANALYTICS is not set, so equals throws and the outer catch
    // skips the rest of the block.
    analyticsOn=getAppProperty("ANALYTICS").equals("1");
    System.out.println((new StringBuffer("analyticsOn=")).append(analyticsOn).append("getAppProperty(ANALYTICS)=").append(getAppProperty("ANALYTICS")).toString());
    System.out.println((new StringBuffer("in midlet analyticsFlag=")).append(analyticsFlag).toString());
    if(analyticsOn)
     appKey=getAppProperty("appKey");
    System.out.println((new StringBuffer("appKey >> ")).append(appKey).append("  analyticsFlag  ").append(analyticsFlag).toString());
    if(screen==null)
     screen = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(screen);
    if(analyticsFlag.equals("1"))
     try{
      System.out.println("----Setting the setDebugLogListener");
      System.out.println("-----------------------------------");
     }catch(Exception e){
      e.printStackTrace();
     }
   }
  }catch(Throwable t) { }
  // The canvas is created here if the try block failed before making it; otherwise showNotify
  // runs, including on the first start.
  if(screen==null) {
   screen = new GameCanvas(this);
   Display.getDisplay(this).setCurrent(screen);
  } else {
   screen.showNotify();
  }
 }

 public void destroyApp(boolean unconditional){
  if(screen!=null)
   screen.setState(3);
 }

 public void pauseApp(){
  screen.hideNotify();
 }

}
