package examples;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.wififinder.WifiFinderInterface;
import belrabex.wififinder.WifiReceiverInterface;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example for the Java callers of WifiFinder: starts a node from the program's applicationContext.xml
 * (ports from -D settings), waits for the gateway to log in, asks it for the WLAN access points that
 * a camera sees, prints the answer and ends.
 *
 * java -cp target/classes:$(cat target/classpath.txt) -D... examples/FindWifi.java gatewayMac cameraIp
 */
public class FindWifi {
	public static void main(String[] args) throws Exception {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			System.out.println("Waiting for gateway " + args[0]);
			while (context.getBean(GatewayDeviceConnection.class).findById(args[0]) == null)
				Thread.sleep(200);

			BlockingQueue<String> answers = new ArrayBlockingQueue<String>(1);
			WifiFinderInterface wifiFinder = context.getBean(WifiFinderInterface.class);
			long sessionId = wifiFinder.createSession(args[0], new WifiReceiverInterface() {
				@Override
				public void received(String foundWlanAccessPoints) {
					answers.offer(foundWlanAccessPoints == null ? "status error, no access points" : "access points: " + foundWlanAccessPoints);
				}

				@Override
				public void deviceDisconnected() {
					answers.offer("gateway disconnected");
				}
			});
			GDErrorCode status = wifiFinder.send(sessionId, args[1]);
			System.out.println(status != GDErrorCode.NoError ? "cannot send: " + status : answers.poll(10, TimeUnit.SECONDS));
		}
	}
}
