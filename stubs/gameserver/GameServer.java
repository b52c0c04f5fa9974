// Stand-in for the game's server (not rebuilt here): a plain HTTP file server on localhost that
// serves one folder through Jetty's resource handler (byte ranges, Content-Length) and reports
// each request line it gets, with its Range header when there is one.
package gameserver;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.nio.file.Path;
import java.util.function.Consumer;

public class GameServer
{
	/** Serves folder on localhost:port; each request is handed to onRequest as one line. */
	public static Server start(int port, String folder, Consumer<String> onRequest) throws Exception
	{
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(server).newResource(Path.of(folder).toAbsolutePath()));
		files.setDirAllowed(true);
		server.setHandler(new Handler.Wrapper(files)
		{
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception
			{
				String range = request.getHeaders().get("Range");
				onRequest.accept(request.getMethod() + " " + request.getHttpURI().getPathQuery()
						+ (range == null ? "" : " Range: " + range));
				return super.handle(request, response, callback);
			}
		});
		server.start();
		return server;
	}
}
