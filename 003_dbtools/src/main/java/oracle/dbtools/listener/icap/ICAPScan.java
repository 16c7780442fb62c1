/*
 * Puts an ICAP antivirus scan in front of an incoming stream when configuration names a server and
 * a numeric port. scanStream first copies the whole stream into a temporary file, scans that file
 * with an ICAPClient built from the configuration, and then either throws for a non-clean result
 * or hands back a stream over the file. The temporary file is deleted on any failure; otherwise it
 * is deleted when the caller closes the returned BufferedStream.
 */
package oracle.dbtools.listener.icap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.icap.AVResponse;
import oracle.dbtools.icap.AVStatus;
import oracle.dbtools.icap.ICAPClient;
import oracle.dbtools.plugin.api.logging.Log;

public class ICAPScan {
	private final SecureConfiguration conf;
	private final Log log;
	/**
	 * Files shorter than this many bytes are passed through without being sent to the scanner.
	 */
	private static final int MIN_FILE_SIZE = 5;

	public ICAPScan(Log log, SecureConfiguration conf){
		this.log = log; 
		this.conf = conf; 
	}
	
	/**
	 * @param content stream to scan.
	 * @return same stream or a new stream if the input stream is scannable and scanning is enabled.<br>
	 * Caller should always close the resultant stream when finished with usage!   
	 * 
	 */
	public InputStream scanStream(InputStream content){
		if (isScanningEnabled()){
			InputStream bufferedContent = null;
			File buffered = null; 
			try {
				buffered = buffer(content);
				
				// A 4-byte buffered file skips the scan but is still returned as a BufferedStream;
				// 5 bytes or more is scanned.
				if (buffered.length() >= MIN_FILE_SIZE){
					ICAPClient av = getScanner(); 
					AVResponse response = av.scanfile(buffered.getAbsolutePath());
					// Only CLEAN lets execution reach the return; every other status raises an
					// exception.
					switch (response.getStatus()){
					case CLEAN:
					    if (response.getStatus() != AVStatus.CLEAN){
					        throw InfectedFileException.fileInfected();
					    }
						break;
					case INFECTED:
						throw InfectedFileException.fileInfected();
					case UNAVAILABLE:
						throw UnavailableException.icapServerUnavailable(response.getError());
					default:
						throw UnavailableException.icapServerUnavailable(response.getError());
					}					
				}
				
				bufferedContent = new BufferedStream(buffered);
			}catch (IOException e){
				log.severe(e);
				// I/O errors from the copy or the scan surface as unavailability, not as
				// IOException.
				throw UnavailableException.icapServerUnavailable(e);
			}finally {
			    //once handed to BufferedStream, the file is deleted when that stream is closed
			    if (bufferedContent == null){
			        delete(buffered);
			    }
			}
			//and hand back buffered content
			return bufferedContent;
		}else {
			//just return the original content with no scanning.
			return content; 	
		}		
	}
	private static void delete(File file){
	    if (file!= null){
	        file.delete();
	    }
	}
	
	
	public File buffer(InputStream content) throws IOException {
	    File tmp =File.createTempFile("virusScanning", ".tmp");
	    // Set only after the copy and the close succeed, so a failed or partial copy removes the
	    // temp file.
	    boolean complete = false; 
	    try{
    	    try (OutputStream out = Files.outputStream(tmp)){
    	        StreamCopy.drain(content, out);
    	    }
    	    complete = true; 
    	    return tmp;
	    }finally {
	        if (!complete){
	            delete(tmp); 
	        }
	    }
	}

	private ICAPClient getScanner(){
		String preview = conf.get("icap.prview");
		// Preview defaults to true when the key is absent.
		Boolean sendPreview = preview == null ? true : Boolean.parseBoolean(conf.get("icap.prview"));
		
		// When icap.secure.port passes PrimitiveTypes.isNumeric, it wins over icap.port and turns
		// on secure mode; otherwise icap.port is parsed. For example, with the secure port unset
		// and icap.port 1344, the result is a non-secure client on 1344.
		ICAPClient.ICAPClientBuilder icapBuilder = new ICAPClient.ICAPClientBuilder(
		        conf.get("icap.server"), 
		        PrimitiveTypes.isNumeric(conf.get("icap.secure.port")) ? Integer.parseInt(conf.get("icap.secure.port")) : Integer.parseInt(conf.get("icap.port"))
	        )
			.scanPolicy("SCAN")			
			.sendPreview(sendPreview)
			.secure(PrimitiveTypes.isNumeric(conf.get("icap.secure.port")));
		return icapBuilder.build();
	}
	/**
	 * 
	 * @return true, if the server endpoint has been setup correctly to enable scanning
	 */
	boolean isScanningEnabled(){
		// Valid when a server is set and at least one of the two ports parses as an integer; a bad
		// secure port is logged, but a good icap.port still enables scanning.
		boolean isValid = false; 
		if (!NullOrEmpty.nullOrEmpty(conf.get("icap.server"))){
			if (!NullOrEmpty.nullOrEmpty(conf.get("icap.secure.port"))){
				try {
					Integer.parseInt(conf.get("icap.secure.port"));
					isValid = true; 
				}catch (NumberFormatException nfe){
					log.severe("Invalid secure port number for ICAP scanner (icap.secure.port)"); 
				}
			}
			
			if (!NullOrEmpty.nullOrEmpty(conf.get("icap.port"))){
				try {
					Integer.parseInt(conf.get("icap.port"));
					if (isValid){
						log.info("Found icap.secure.port parameter. Ignoring icap.port");
					}
					isValid = true; 
				}catch (NumberFormatException nfe){
					log.severe("Invalid port number for ICAP scanner (icap.port)"); 
				}
			}
			
		}		
		return isValid;
	}	
	
	private static final class BufferedStream extends FileInputStream{

		private final File buffered; 
		
		private BufferedStream(File buffered) throws IOException {
			super(buffered);
			this.buffered = buffered; 
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			}finally{
				// Deletes in finally so the file is removed even if closing the underlying stream
				// fails.
				ICAPScan.delete(buffered);
			}		
		}	
	}
}
