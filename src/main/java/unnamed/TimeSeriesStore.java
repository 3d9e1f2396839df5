/*
 * Keeps time-series samples in on-disk tables and writes them out as text files. getTimeIndex maps
 * a window start time to a dense index that keys the tables, the sample buffers and the timeStamps
 * list. Each sample goes into a table for its resource and counter, in the row for its resource
 * signature and the column for its time offset. With batchSize above one, samples are buffered per
 * row first. exportData writes one file per counter, and rollOver then frees all indexes for the
 * next window and carries the last delta values forward, so export is expected to run before each
 * rollOver.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOExceptionWithCause;

public class TimeSeriesStore 
{
	
	/**
	 * Start time to index; the reverse of timeStamps and guarded by the same lock, which also
	 * serves as the lock for the whole store.
	 */
	private Map<Long,Integer> storeIndexByTime;
	/**
	 * Position i holds the start time of index i, or -1 after rollOver until the first sample of
	 * the new window sets it.
	 */
	private List<Long> timeStamps;
	/**
	 * Index, then resource, then counter name, to one table.
	 */
	private Map<Integer,Map<String ,Map<String,DataTable>>> tables;
	/**
	 * Per resource, the row number given to each resource signature; resourceSignatures holds the
	 * same rows in order, for export.
	 */
	private Map<String,Map<String,Integer>> resourceIndex;
	private Map<String,List<String>> resourceSignatures;
	private Map<Integer,Map<String,Map<Integer,SampleBuffer>>>  cache;
	private Map<String,AttributeDef> attributeDefs;
	private String baseDir;
	private int totalDuration;
	private ProbeMetaData headerFormatter;
	/**
	 * Last exported value per signature, counter and column time from the window before; stays
	 * null until the first rollOver.
	 */
	private Map<String,Double> previousValues;
	/**
	 * Filled by appendRow during export and swapped into previousValues by rollOver.
	 */
	private Map<String,Double> pendingValues;
	
	private int batchSize;
	
	public TimeSeriesStore(Map<String,AttributeDef> attributes, int totalDurationSeconds, 
			String baseDir, ProbeMetaData headerFormatter, int batchSize)
	{
		this.attributeDefs = attributes;
		this.baseDir = baseDir;
		this.tables = new Hashtable<Integer,Map<String,Map<String,DataTable>>>();
		this.cache = new HashMap<Integer,Map<String,Map<Integer,SampleBuffer>>>();
		this.resourceIndex = new Hashtable<String,Map<String,Integer>>();
		this.resourceSignatures = new Hashtable<String,List<String>>();
		this.storeIndexByTime = new HashMap<Long,Integer>();
		this.timeStamps = new ArrayList<Long>();
		this.totalDuration = totalDurationSeconds;
		this.headerFormatter = headerFormatter;
		this.pendingValues = new HashMap<String,Double>();
		this.previousValues = null;
		this.batchSize = batchSize;
	}
	
	
	
	public int getTimeIndex(long timeStamp) 
	{
		Integer storeIdx =null;
		
		synchronized (storeIndexByTime)
		{
			storeIdx= storeIndexByTime.get(timeStamp);
			if(storeIdx ==null)
			{
				// Indexes are the list size at creation, so they run 0, 1, 2 in the order new
				// start times arrive.
				storeIdx = this.timeStamps.size();
				storeIndexByTime.put(timeStamp, storeIdx);
				this.timeStamps.add(timeStamp);
				this.tables.put(storeIdx, 
						new HashMap<String,Map<String,DataTable>>());
				this.cache.put(storeIdx,
							new HashMap<String,Map<Integer,SampleBuffer>>());
			}
		}
		return storeIdx;
	}
	
	public AttributeDef getAttributeDef(String name)
	{
		return this.attributeDefs.get(name);
	}
	
	public void addAttributeDef(AttributeDef def)
	{
		this.attributeDefs.put(def.getName(), def);
	}
	
	
	public boolean addSample(String resourceSignature,String name,
			int storeIndex, long timeStamp, double value)
	{
		String instance = AppUtil.substringBeforeHash(resourceSignature);
		return addSampleAtTime(instance, resourceSignature, 
				name, storeIndex, timeStamp, value);
	}
	
	
	
	public boolean addSampleAtTime(String instance,String resourceSignature, String counterName,
			int storeIndex, long timeStamp, double value)
	{
		
		// Index lookups throw for unknown indexes, so that case is caught and reported as false,
		// not thrown.
		Long startTime;
		int idx; 
			try
			{
				synchronized(storeIndexByTime)
				{
					startTime = this.timeStamps.get(storeIndex);
				}
			}
			catch(IndexOutOfBoundsException ex)
			{
				//gracefully return fail..
				AppLogger.trace(ex, "store doesn't exist for %d store id",storeIndex);
				return false;
			}
			if(startTime==null)
			{
				AppLogger.log("Start time is null returning. _resourceSignature : ["+
					resourceSignature+"] _timeStamp: [" + timeStamp+"]");
				return false;
			}
			else
			{
				// The -1 placeholder left by rollOver: the first sample of the new window makes
				// its own time the start time and registers it in storeIndexByTime, so
				// getTimeIndex finds it again.
				if(startTime==-1)
				{
					startTime = timeStamp;
					synchronized(storeIndexByTime)
					{
						// A thread that replaced the placeholder first sets the start time for all.
						if(this.timeStamps.get(storeIndex)!=-1)
							startTime = this.timeStamps.get(storeIndex);
						this.storeIndexByTime.put(startTime, storeIndex);
						this.timeStamps.remove(storeIndex);
						this.timeStamps.add(storeIndex, startTime);
					}
				}
				// For example, start 100000, time 125000 and interval 10000 give column 2; the
				// division truncates.
				idx = computeSampleIndex(counterName, timeStamp, startTime);
			}
			// Negative when the counter is unknown, the start time is 0 or the sample is older
			// than the start time.
			if(idx < 0)
			{
				AppLogger.error("CSTableUtility:addSampleAtTime: index out of bounds. Index: %d, time: %d", idx, timeStamp);
				return false;
			}
			else
			{
				return addColumnSampleAtTime(instance, resourceSignature, counterName,
					storeIndex, timeStamp, idx, value);
			}
		
	}
	
	public boolean addColumnSample(String resourceSignature,
			String counterName,
			int storeIdx,
			long timeStamp,
			int index,
			double value)
	{
		String resource = AppUtil.substringBeforeHash(resourceSignature);
		return addColumnSampleAtTime(resource,resourceSignature,
				counterName,storeIdx,timeStamp,index,value);
	}
	
	/**
	 * Writes one value at a column the caller has already worked out; addSampleAtTime reaches it
	 * after computing that column from the time.
	 */
	public boolean addColumnSampleAtTime(String resource,
			String resourceSignature,String counterName,
			int storeIdx,long timeStamp,int columnIdx,double value)
	{
		DataTable table = null;
		Long startTime=null;
		
		try
		{
			synchronized(this.storeIndexByTime)
			{
				startTime = this.timeStamps.get(storeIdx);
			}
		}
		catch(IndexOutOfBoundsException ex)
		{
			//gracefully return fail..
			AppLogger.trace(ex, "store doesn't exist for %d store id",storeIdx);
			return false;
		}
		
		if(startTime==null)
		{
			return false;
		}
		else if(startTime==-1)
		{
			startTime = timeStamp;
			synchronized(storeIndexByTime)
			{
				if(this.timeStamps.get(storeIdx)!=-1)
					startTime = this.timeStamps.get(storeIdx);
				this.storeIndexByTime.put(startTime, storeIdx);
				this.timeStamps.remove(storeIdx);
				this.timeStamps.add(storeIdx, startTime);
			}
		}
		

		AttributeDef def = this.attributeDefs.get(counterName);
		if(def==null)
		{
			return false;
		}
		
		Map<String,Map<String,DataTable>> tableMap = 
			this.tables.get(storeIdx);
		if(tableMap == null)
			tableMap = new HashMap<String,Map<String,DataTable>>();
		
		Map<String,DataTable> attrMap = null;
		
		// New resources and tables are added under the store lock, so that export and rollOver,
		// which hold it, never see the maps change.
		synchronized(this.storeIndexByTime)
		{
			attrMap = tableMap.get(resource);
			if(attrMap == null)
			{
				attrMap = new Hashtable<String,DataTable>();
				tableMap.put(resource, attrMap);
			}
		}
		
		synchronized(this.storeIndexByTime)
		{
			table = attrMap.get(counterName);
			if(table==null)
			{
				int colCount = resolveColumnCount(def);
				// The table is named after the start time of its window and sized by
				// resolveColumnCount.
				table = createTable(resource, counterName, startTime, -1,
						colCount);
				if(table==null)
					return false;
				attrMap.put(counterName, table);
			}
		}
	
		Map<String,Integer> rowIndex = null;
		List<String> rowIndexReverse = null;
		// Row maps are created once per resource under resourceIndex's lock; row numbers are then
		// given out under the lock of that resource's own map.
		synchronized(this.resourceIndex)
		{
			rowIndex = this.resourceIndex.get(resource);
			rowIndexReverse = this.resourceSignatures.get(resource);
			if(rowIndex==null)
			{
				rowIndex = new Hashtable<String,Integer>();
				rowIndexReverse = new ArrayList<String>();
				this.resourceIndex.put(resource, rowIndex);
				this.resourceSignatures.put(resource, rowIndexReverse);
			}
		}
		Integer rowIdx;
		
		synchronized(rowIndex)
		{
			rowIdx = rowIndex.get(resourceSignature); 
			if(rowIdx == null)
			{
				// Rows are numbered in the order signatures are first seen, so the list position
				// equals the row number that writeTable uses for the row name.
				rowIdx = rowIndexReverse.size();
				rowIndex.put(resourceSignature,rowIdx);
				rowIndexReverse.add(resourceSignature);
				
			}
		}
		
		int colCount =table.getColumnCount();
		// Columns past the table's width, such as a sample later than the window's duration, are
		// refused.
		if(columnIdx >= colCount)
		{
			AppLogger.log("[TimeSeriesDataHolder]: Invalid index : ["+columnIdx+"], colCount : ["+colCount+"]");
			return false;
		}
		else
		{
			try
			{
				// With batchSize of one or less, each value goes straight to the table.
				return batchSize<=1 ? table.setValue(columnIdx, rowIdx, value, true)
					: bufferSample(table,resource,counterName,storeIdx, 
						colCount, rowIdx, value,columnIdx);
			}catch(Exception ex)
			{
				AppLogger.trace(ex, "Error while storing data in table: %s",ex.getMessage());
				return false;
			}
		}

	}

	// Collects samples per row and writes them to the table once batchSize values are buffered.
	private boolean bufferSample(DataTable table,
			String resource,
			String counterName,
			Integer storeIdx,
			int colCount,
			Integer rowIdx,
			double value,
			int columnIdx) throws IOException, InterruptedException
	{
		// Same key format that findBufferedValue and writeTable use to find these buffers.
		String key = resource+"_"+counterName;
		// The buffers are changed under the store lock, which export and rollOver hold too.
		synchronized(this.storeIndexByTime)
		{
			Map<String,Map<Integer,SampleBuffer>> bufferMap = this.cache.get(storeIdx);
			if(bufferMap==null)
			{
				bufferMap = new HashMap<String,Map<Integer,SampleBuffer>>();
				this.cache.put(storeIdx, bufferMap);
			}
			Map<Integer,SampleBuffer> rowBuffers = bufferMap.get(key);
			if(rowBuffers==null)
			{
				rowBuffers = new HashMap<Integer,SampleBuffer>();
				bufferMap.put(key, rowBuffers);
			}
			SampleBuffer buffer = rowBuffers.get(rowIdx);
			if(buffer==null)
			{
				// A new buffer starts at the column of its first sample.
				buffer = new SampleBuffer(columnIdx, this.batchSize);
				rowBuffers.put(rowIdx, buffer);
			}
			boolean stored = true;
			// A full buffer is written before the new value is added, so the value that triggers
			// the write stays buffered and a false result refers to the earlier batch.
			if(buffer.size() >= this.batchSize)
			{
				stored = table.setValues(buffer.getStartIndex(), rowIdx, buffer.getValues(), true);
				buffer.clear();
				if(!stored)
				{
					AppLogger.error(LogCategory.probe, "Error while storing collected data in CSTable | key: %s ", key);
				}
			}
			buffer.add(columnIdx, value);
			return stored;
		}
	}
	
	

	public double getValue(String resourceSignature, String name,
			int storeIndex, long timeStamp)
	{
		String instance = AppUtil.substringBeforeHash(resourceSignature);
		return getValueAtTime(instance, resourceSignature, 
				name, storeIndex, timeStamp);
	}
	
	
	/**
	 * Returns NaN for an unknown index, counter, resource, signature or column, so callers need no
	 * exception handling.
	 */
	public double getValueAtTime(String instance,String resourceSignature,String counterName,
			int storeIndex,long timeStamp)
	{
		Long startTime;
		try
		{
			synchronized(this.storeIndexByTime)
			{
				startTime = this.timeStamps.get(storeIndex);
			}
		}
		catch(IndexOutOfBoundsException ex)
		{
			//gracefully return fail..
			AppLogger.trace(ex, "store doesn't exist for %d store id",storeIndex);
			return Double.NaN;
		}
		
		if(startTime==null)
		{
			return Double.NaN;
		}
		
		AttributeDef def = this.attributeDefs.get(counterName);
		if(def==null)
			return Double.NaN;
		int colCount = resolveColumnCount(def);				
		
		return lookupValue(
				this.tables.get(storeIndex),
				this.cache.get(storeIndex), instance,
				resourceSignature,
				counterName, startTime, timeStamp,colCount);
	
	}
	
	private double lookupValue
	(Map<String,Map<String,DataTable>> tableMap,
			Map<String,Map<Integer,SampleBuffer>> cache,
			String resource,
			String resourceSignature,
			String name,
			long startTime,
			long timeStamp,
			int nColumns)
	{
		
		if(tableMap==null)
			return Double.NaN;
		Map<String,Integer> rowIndex = this.resourceIndex.get(resource);
		
		if(rowIndex==null)
		{
			return Double.NaN;
		}
		Integer rowIdx = rowIndex.get(resourceSignature);
		if(rowIdx==null)
		{
			return Double.NaN;
		}
		int colIdx =  computeSampleIndex(name, timeStamp, startTime);
		if(colIdx<0)
			return Double.NaN;
		
		// Buffered values have not reached the table yet, so they are checked first.
		Object value  = findBufferedValue(cache, resource, name,
				rowIdx,colIdx,nColumns,false);
		if(value!=null)
			return (Double) value;
		else
			return readColumnValue(tableMap,resource,rowIdx,name,colIdx);
	}

	/**
	 * Synchronized on the instance, unlike the other accessors, which use the store lock.
	 */
	public synchronized double getPreviousValue(String resourceSignature,String counterName,int storeIndex,
			long timeStamp)
	{
		
		String instance = AppUtil.substringBeforeHash(resourceSignature);
		return getPreviousValueAtTime(
				instance,resourceSignature,
				counterName, storeIndex, timeStamp);
	}
	
	public synchronized double getPreviousValueAtTime(String instance,String resourceSignature,
			String counterName,int storeIndex,
			long timeStamp)
	{
		Map<String,Integer> rowIndex = this.resourceIndex.get(instance);
		if(rowIndex ==null)
			return Double.NaN;
		Integer rowIdx = rowIndex.get(resourceSignature);
		
		if(rowIdx==null)
			return Double.NaN;
		// Same key layout that appendRow uses for pendingValues: signature, counter name and time
		// joined without separators.
		String key = resourceSignature + 
			counterName + timeStamp;
		Double value = null;
		// Before the first rollOver there is nothing to compare against, so delta counters have no
		// values in the first window.
		if(this.previousValues == null)
			return Double.NaN;
		
		value = previousValues.get(key);
		if(value!=null)
			return value;
		else
			return Double.NaN;
	}
	
	private double readColumnValue
	(Map<String,Map<String,DataTable>> tableMap,
			String resource,Integer rowIdx,
			String name,
			int colIdx)
	{
		Double value = null;
		DataTable table = null;
		
		Map<String,DataTable> attrMap = tableMap.get(resource);
		
		if(attrMap==null)
			return Double.NaN;
		
		table = attrMap.get(name);
		
		if(table==null)
			return Double.NaN;
		if(colIdx >= table.getColumnCount())
			return Double.NaN;
		try
		{
			// A cast failure or table error is reported as NaN, like a missing value.
			value = (Double) table.getValue(colIdx, rowIdx);
			return value;		
		}
		catch(Exception e)
		{
			return Double.NaN;
		} 
		
	}


	public Object findBufferedValue(Map<String,Map<Integer,SampleBuffer>> cache,
			String resource,
			String name,
			Integer rowIdx,
			int colIdx,
			int nColumns,
			boolean interpolate)
	{
		if(cache==null)
			return null;
		Map<Integer,SampleBuffer> instanceMap =cache.get(resource+"_"+name);
		if(instanceMap==null)
			return null;
		SampleBuffer buffer = instanceMap.get(rowIdx);
		if(buffer==null)
			return null;
		else
			return buffer.getValue(colIdx);
	}
	
	/**
	 * The time difference is divided by the counter's interval, so both must be in the same unit.
	 */
	private int computeSampleIndex(String name,
			long timeStamp,long startTime)
	{
		 AttributeDef def = this.attributeDefs.get(name);
		 if(def==null)
			return -1;
		 if(startTime==0)
			 return -1;
		 return(int)((timeStamp-startTime)/def.getInterval());
	}

	private DataTable createTable(String resource, String attr,long initTS,int rowCount,int colCount)
	{
		DataTable table = null;
		AttributeDef def = this.attributeDefs.get(attr);
		if(def==null)
		{
			AppLogger.warn(LogCategory.probe,"PerfProcessorEx2 - createTable - counter def not initialized for: %s", attr);
			return null;
		}
		// Resource, counter and window start time make the file name unique per window.
		String tableName = resource+"_"+attr+"_"+initTS;
		
		// Table files go under the perf folder of baseDir.
		table = DataTableFactory.create(ProbePaths.getFile(baseDir, "perf", tableName),
				colCount, DataType.DOUBLE, rowCount);
		return table;
	}
	
	public void exportData(File outputDir)
	{
		synchronized(this.storeIndexByTime)
		{
			try
			{
				for(int i=0;i<this.timeStamps.size();i++)
				{
					// Each index becomes one output folder named after its start time in UTC.
					long timeStamp =this.timeStamps.get(i);
					Map<String,Map<String,DataTable>> tableMap = this.tables.get(i);
					Map<String,Map<Integer,SampleBuffer>> cache = this.cache.get(i);
					String time = AppConfig.convertTimeToUTC(timeStamp); 
					if(AppUtil.isEmpty(time))
						return;
					File baseDir = ProbePaths.getFile(outputDir.getAbsolutePath(),time);
					
					for(String resourceName:tableMap.keySet())
					{
						Map<String,DataTable> attrMap = tableMap.get(resourceName);
						if(attrMap==null)
							continue;
						File instanceDir = ProbePaths.getFile(baseDir.getAbsolutePath(), resourceName);
						if(!instanceDir.exists())
							instanceDir.mkdirs();
						for(String attr:attrMap.keySet())
						{
							DataTable table = attrMap.get(attr);
							if(table==null)
								continue;
							writeTable(cache, i,resourceName, attr, timeStamp, table, instanceDir);
						}
					}
					// Renaming the folder to Perf_<time>_<index>.DONE marks it as complete; until
					// then it has the plain time name.
					baseDir.renameTo( 
							ProbePaths.getFile(outputDir.getAbsolutePath(), 
								"Perf_"+time+"_"+i+".DONE"));
					
				}
			}
			catch(Exception ex)
			{
				// Any failure stops the export for the remaining indexes and is only logged.
				AppLogger.trace(ex, LogCategory.probe, "");
			}
		}
	}
	

	private void writeTable(Map<String,Map<Integer,SampleBuffer>> cache,
			int storeIdx, String resource,
			String attr,long startTime,
			DataTable table,File dir) throws IOException
	{
		// Rows are read ten at a time, and the builder is sized at about forty characters per
		// column for each batch.
		final int ROW_BATCH_SIZE=10;
		int formatSize = 40;
		AttributeDef def = attributeDefs.get(attr);
		if(def==null)
			throw new IOException("Error while creating output file: attribute def not found: "+attr);
		List<String> rowNames = this.resourceSignatures.get(resource);
		if(rowNames==null)
			throw new IOException("Error while creating output file: resource signatures not found");
		
		BufferedWriter writer = openWriter(dir,attr, table.getColumnCount());
		if(writer==null)
			throw new IOException("Error while creating output file");
		try
		{
			// Row count comes from the signature list, not the table, so every signature seen for
			// the resource gets a line.
			long rowCount = rowNames.size();
			int colCount = table.getColumnCount();
			StringBuilder stringBuilder=null;
			List<DataRow> rowList;
			DataRow row=null;
			String key = resource+"_"+attr;
			int k;
			
			for(int i=0;i<rowCount;)
			{
				rowList = table.readRows(i,ROW_BATCH_SIZE,true);
				if(rowList==null)
				{
					i+=ROW_BATCH_SIZE;
					continue;
				}
				
				k=rowList.size();	
				stringBuilder = new StringBuilder(formatSize*colCount+1000);
				
				int c =0;
			
				while(c < ROW_BATCH_SIZE && i<rowCount)
				{
					// Rows past what readRows returned get null, so only their buffered values, if
					// any, are written.
					if(c< k)
						row = rowList.get(c);
					else
						row=null;
					
					String rowName = rowNames.get(i);
					
					SampleBuffer rowValueBuffer = null;
					Map<Integer,SampleBuffer> rowBuffers=null;
					 // With buffering on, every row gets a buffer, so appendRow can merge any
					 // values still waiting and then clear them.
					 if(batchSize>1)
					 {
						 
						 rowBuffers = cache.get(key);
						 
						 if(rowBuffers==null)
						 {
							 rowBuffers = new HashMap<Integer,SampleBuffer>();
							 cache.put(key,rowBuffers);
						 }
					
						 rowValueBuffer = rowBuffers.get(i);
					
						 if(rowValueBuffer==null)
						 {
							 rowValueBuffer= new SampleBuffer(-1,this.batchSize);
							 rowBuffers.put(i, rowValueBuffer);
						 }
					 }
					appendRow(
							storeIdx,
							stringBuilder, rowName, startTime, row, colCount, def,rowValueBuffer);
					i++;
					c++;
				}
				// One write per batch of up to ten rows.
				writer.write(stringBuilder.toString());
			}
			// Flushed here, so that a failed write fails the export instead of being lost on close.
			writer.flush();
		}
		finally{
			if(writer!=null)
			{
				try
				{
					writer.close();	
				}
				catch(Exception ex){}
			}
			
		}
	}

	/**
	 * Writes one line: the row name, then one field per column, each followed by a comma; NaN
	 * values leave the field empty.
	 */
	private void appendRow(
			int storeIdx,
			StringBuilder stringBuilder, 
			String rowName, long startTime, DataRow row,
			int colCount, AttributeDef def,SampleBuffer rowValueBuffer) throws IOException
	{
		stringBuilder.append(rowName+",");
		Object cellValue= null;
		Double value = null;
		Double previous= Double.NaN;
		List<Object> bufferedValues=null;
		int bufferedCount=0;
		int bufferedStartIdx = -1;
		int idx;
		if(rowValueBuffer!=null && 
				((bufferedCount= rowValueBuffer.size())>0))
		{
			bufferedStartIdx = rowValueBuffer.getStartIndex();
			bufferedValues = rowValueBuffer.getValues();
		}
		
		// A row with neither table data nor buffered values becomes the name followed by a bare
		// line break.
		if(row==null && bufferedCount<=0)
		{
			stringBuilder.append("\n");
			return;
		}
		
		if(def.isDelta())
		{
			// Looks up the value stored for the column one interval before this window's start,
			// which is the last column of the window before.
			long timeStamp = startTime-def.getInterval();
			
			previous = getPreviousValueAtTime(AppUtil.substringBeforeHash(rowName),rowName, def.getName(), storeIdx, timeStamp);
		}
		
		try
		{
			Double rowValue = null;
			for(int i=0;i<colCount;i++)
			{
				
				cellValue = null;
				// Columns from the buffer's start index onwards come from the buffer; beyond its
				// values they stay empty, even if the table row holds data.
				if(bufferedStartIdx != -1 && i>= bufferedStartIdx)
				{
					idx = i-bufferedStartIdx;
					if(idx < bufferedCount)
						cellValue = bufferedValues.get(idx);
					else
						cellValue = null;
				}
				else
				{
					if(row!=null)
						cellValue = row.get(i); 
				}
				
				rowValue = ((cellValue!=null) ? (Double)cellValue 
										: Double.NaN);
				value = rowValue;
				
				// Delta counters write the rise from the column before. For example, a previous
				// value of 10 and values 12, 15, 14 give 2, 3 and an empty field, since a drop
				// gives NaN.
				if(def.isDelta())
				{
					if(Double.isNaN(previous))
					{
						value = Double.NaN;
					}
					else
					{
						if(rowValue >= previous)
						{
							value = value - previous;
						}
						else
						{
							value = Double.NaN;
						}
					}
					
				}
			
				
				if(!Double.isNaN(value))
				{
					
					// Scaled by the counter's factor and written with three decimals.
					stringBuilder.append(String.format("%.3f",(value *def.getFactor())));
				}
				stringBuilder.append(",");
				
				if(def.isDelta())
				{
					// The raw value becomes the base for the next column, even when this column's
					// delta was NaN.
					previous =rowValue;
					if(i==colCount-1)
					{
						// Keeps the last raw value so it can be saved for the next window.
						cellValue = rowValue;
					}
				}
			}
			stringBuilder.append("\n");
		}
		catch (Exception e) 
		{
			AppLogger.trace(e, LogCategory.probe, "");
			throw new IOExceptionWithCause("Error while exporting attribute data", e);
		}
		
		if(def.isDelta())
		{
			// Time of the last column. For example, start 100000, interval 10000 and 6 columns
			// give 150000, which the next window finds as its start 160000 minus one interval.
			long lastTS  =(startTime+(def.getInterval() *(colCount-1)));
			pendingValues.put(
					rowName+def.getName()+lastTS, (Double)cellValue);
		}
		if(rowValueBuffer!=null)
		{
			// Buffered values are now in the export, so they are dropped.
			rowValueBuffer.clear();
		}
	}

	public void rollOver()
	{
		
		synchronized(this.storeIndexByTime)
		{
			int size = this.timeStamps.size();
			Long rollOverTimeStamp;
			// Positions stay in place, so index numbers stay valid for callers; each start time is
			// only replaced by the -1 placeholder and its map entry removed.
			for(int i=0;i<size;i++)
			{
				rollOverTimeStamp = this.timeStamps.get(i);
				this.storeIndexByTime.remove(rollOverTimeStamp);
				this.timeStamps.remove(i);
				this.timeStamps.add(i, (long)-1);
			}
			// Cleared under the store lock, so that no sample adds a table meanwhile.
			clearData();
			// Last values from this export become the base for the next window's deltas, and a
			// fresh map collects the next ones.
			this.previousValues = this.pendingValues;
			this.pendingValues = new HashMap<String,Double>();
		}
	}
	
	
	private BufferedWriter openWriter(File dir,String attr,int columns) throws IOException
	{
		AttributeDef def =this.attributeDefs.get(attr);
		if(def==null)
		{
			AppLogger.error("No attribute definition found: %s", attr);
			return null;
		}
		File outputFile= ProbePaths.getFile(dir.getAbsolutePath(),attr+".txt");
		
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(outputFile,false),"UTF-8"));
		// The header gets the sample period in seconds; intervals are in milliseconds.
		int samplePeriod = (int)(def.getInterval()/1000);
		
		try
		{
			writer.write(headerFormatter.toMetaString(samplePeriod,columns));
		}
		catch(IOException ex)
		{
			// The stream is closed before the error is passed on, so a failed header leaves no
			// open file.
			writer.close();
			throw ex;
		}
		return writer;
	}
	
	
	
	private int resolveColumnCount(AttributeDef def)
	{
		int colCount = def.getFixedCount();
		// A fixed count of -1 means the width follows from duration over interval. For example,
		// 3600 seconds at a 60000 ms interval give 60 columns.
		if(colCount == -1)
		{
			int duration = this.totalDuration;
			int interval = (int)(def.getInterval()/1000);
			colCount = duration/interval;
		}
		return colCount;
	}

	

	/**
	 * Deletes every table file, then empties each per-index map and its buffered samples. The maps
	 * themselves stay in place so the index can be reused.
	 */
	private void clearData()
	{
		for(int i=0;i < this.timeStamps.size();i++)
		{
			Map<String,Map<Integer,SampleBuffer>> bufferMap = cache.get(i);
			if(bufferMap!=null)
				bufferMap.clear();
			Map<String,Map<String,DataTable>> tableMap = tables.get(i);
			if(tableMap==null)
				continue;
			for(Map<String,DataTable> attrMap:tableMap.values())
			{
				if(attrMap==null)
					continue;
				for(String attr:attrMap.keySet())
				{
					DataTable table = attrMap.get(attr);
					if(table==null)
						continue;
					try
					{
						table.delete();
					}
					catch (IOException e) 
					{
						// A table that fails to delete is logged, and the loop goes on with the
						// rest.
						AppLogger.trace(e, LogCategory.probe, "Error while deleting table: %s",table.getName());
					}
				}
			}
			tableMap.clear();
		}
	}
}
