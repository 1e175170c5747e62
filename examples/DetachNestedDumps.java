// README example of what the host does to detach the nested dumps of a blob:
// java -cp target/hamlet-blobio.jar examples/DetachNestedDumps.java <descriptor> <blob>
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;

public class DetachNestedDumps
{
	public static void main(String[] args)
	{
		DataBean config = new DataBean();
		DataBean content = new DataBean();
		config.setValue("_DESCRIPTOR", 0, args[0]);
		content.setValue("_FILENAME", 0, args[1]);

		// read the event list, then ask the same command to detach
		BlobCommand command = BlobCommand.getInstance(args[1]);
		config.setValue("_ACTION", 0, "READ_LIST_ACTION");
		command.execute(config, content);
		config.setValue("_ACTION", 0, "detachNestedDumps");
		command.execute(config, content);
		System.out.println("Detached files: " + content.getAllValues("DETACHED_FILES"));
	}
}
