/*
 * Copies each uploaded file whose name ends in .csv into a new temporary file and deletes that
 * file straight after the copy, then reports the upload as handled whatever its name.
 */
package oracle.dbtools.apex.hooks.samples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.util.StreamCopy;

import org.apache.commons.fileupload.FileItemStream;

public class FileUploadSample implements IFileUploadProcessor{

	@Override
	public IProcessor.STATUS processFile(ModApexContext ctx, String paramName , String id, FileItemStream file)	throws IOException {
		if (file.getName().endsWith(".csv")){
			File tmp = File.createTempFile("upladed", ".csv");
			try (FileOutputStream outStream = new FileOutputStream(tmp);
				 InputStream inStream = file.openStream())
			{
				StreamCopy.drain(inStream, outStream);
			}
			finally {
				// Runs even when the copy throws, so the temporary file never outlives the call.
				Files.deleteIfExists(tmp.toPath());
			}
		}
		return IProcessor.STATUS.HANDLED;
	}

}
