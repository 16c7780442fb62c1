/*
 * Runs pluggable request hooks in a fixed order kept in one static list shared by every caller.
 * The list starts with four built-in processors, and register puts each extension in front of
 * them. preProcess, postProcess and fileUploadPreProcess each walk the list and call only the
 * processors that implement their interface, stopping once one reports HANDLED. File uploads that
 * no processor handles go to a shared ApexFileLoader.
 */
package oracle.dbtools.apex.hooks;

import java.io.IOException;
import java.util.ArrayList;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.fileUpload.ApexFileLoader;
import oracle.dbtools.apex.hooks.postProcess.FOP2PDF;
import oracle.dbtools.apex.hooks.postProcess.FileDownload;
import oracle.dbtools.apex.hooks.postProcess.ProcedurePostProcessor;
import oracle.dbtools.apex.hooks.preProcessor.ProcedurePreProcessor;
import oracle.dbtools.plugin.api.logging.Log;

import org.apache.commons.fileupload.FileItemStream;

public class ProcessorRegistry {

	/**
	 * Order matters: the first processor that returns HANDLED wins, so items near index 0 take
	 * precedence.
	 */
	private static ArrayList<IProcessor> _processors = new ArrayList<IProcessor>();
	private static ApexFileLoader apexFileLoader = new ApexFileLoader();
	
	private final static Log  LOG = Log.get(ProcessorRegistry.class);
	
	// Register built in processors
	static {
		_processors.add(new ProcedurePreProcessor());
		_processors.add(new ProcedurePostProcessor());
		_processors.add(new FOP2PDF());
		_processors.add(new FileDownload());
	}
	
	/**
	 * Loads each named class through the thread's context class loader and creates it with its
	 * no-argument constructor. A name that fails to load, has no such constructor or is not an
	 * IProcessor is logged as a warning and skipped, and the rest still load.
	 */
	public static synchronized void register(String[] clsNames) {
		for(String name : clsNames){
			try {
				LOG.info("Loading Extension:" + name);

				ClassLoader ldr = Thread.currentThread().getContextClassLoader();
				Class<?> cls = ldr.loadClass(name);
				IProcessor processor = (IProcessor) cls.getDeclaredConstructor().newInstance();
				register(processor);
			} catch (Exception e) {
				if (e != null) 
				if (LOG.isLoggable(Log.WARNING)) {
					LOG.warning("Could not load extension:" + name + "\nError:\t" + e.getLocalizedMessage());
					LOG.warning(e);
				}
			}
		}
	}
	
	/**
	 * Inserting at index 0 means the most recently registered processor runs first, ahead of
	 * earlier extensions and all built-ins.
	 */
	public static synchronized void register(IProcessor processor) {
		// Add as first processor
		_processors.add(0, processor);
	}
	
	/**
	 * The loop runs to the end, but after HANDLED the remaining post processors are not called.
	 * Otherwise the result is whatever the last matching processor returned, or DECLINED if none
	 * matched.
	 */
	public static IProcessor.STATUS postProcess(ModApexContext ctx, OWAResults results) {
		IProcessor.STATUS ret = IProcessor.STATUS.DECLINED;
		for(IProcessor processor: _processors) {
			if (processor instanceof IPostProcessor) {
				if (ret != IProcessor.STATUS.HANDLED) 
				ret = ((IPostProcessor)processor).postProcess(ctx, results);
			}
		}
		return ret;
	}
	
	public static IProcessor.STATUS preProcess(ModApexContext ctx) {
		IProcessor.STATUS ret = IProcessor.STATUS.DECLINED;
		for(IProcessor processor: _processors) {
			if (processor instanceof IPreProcessor) {
				if (ret != IProcessor.STATUS.HANDLED)
				ret = ((IPreProcessor)processor).preProcess(ctx);
			}
		}
		return ret;
	}

	/**
	 * The returned status comes only from the registered processors. The fallback loader's own
	 * result is not returned, so this yields DECLINED even when the loader stored the file.
	 */
	public static IProcessor.STATUS fileUploadPreProcess(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException {
		IProcessor.STATUS ret = IProcessor.STATUS.DECLINED;
		for(IProcessor processor: _processors) {
			if (processor instanceof IFileUploadProcessor) {
				if (ret != IProcessor.STATUS.HANDLED)
					ret = ((IFileUploadProcessor)processor).processFile(ctx, paramName, id, file);
			}
		}
		// use Apex file loader if no-one else want's it
		if (ret != IProcessor.STATUS.HANDLED) {
			apexFileLoader.processFile(ctx, paramName, id, file);
		}
		return ret;
	}
}
