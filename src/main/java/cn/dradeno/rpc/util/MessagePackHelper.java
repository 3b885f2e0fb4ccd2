package cn.dradeno.rpc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;
import org.msgpack.unpacker.Unpacker;

/**
 * Static helpers around msgpack; every pack and unpack overload turns a null input or an
 * IOException into a null result instead of throwing.
 */
public class MessagePackHelper 
{
	/**
	 * 使用msgpack打包数据
	 * @param obj 待打包数据对象
	 * @return 对象打包后的字节数组
	 */
	public static <T> byte[] pack (T obj) 
	{
		// A fresh MessagePack per call; callers that pack often can pass their own to the
		// two-argument overload.
		MessagePack pack = new MessagePack();
		return pack (pack, obj);
	}
	
	/**
	 * 使用msgpack打包数据
	 * @param pack MessagePack使用的打包对象
	 * @param obj 待打包数据对象
	 * @return 对象打包后的字节数组
	 */
	public static <T> byte[] pack (MessagePack pack, T obj) 
	{
		byte[] data = null;
		// A null object is never written, so the result is null, the same as a failed write.
		if (obj != null)
		{
			try
			{
				data = pack.write(obj);
			}
			catch (IOException e)
			{
				
			}
		}
		
		return data;
	}

	/**
	 * 使用msgpack打包数据
	 * @param obj 待打包数据对象
	 * @param tmpl 打包数据对象的模板
	 * @return 对象打包后的字节数组
	 */
	public static <T> byte[] pack (T obj, Template tmpl) 
	{
		MessagePack pack = new MessagePack();
		return pack (pack, obj, tmpl);
	}
	
	/**
	 * 使用msgpack打包数据
	 * @param pack 打包对象
	 * @param obj 待打包数据对象
	 * @param tmpl 打包数据对象的模板
	 * @return 对象打包后的字节数组
	 */
	public static <T> byte[] pack (MessagePack pack, T obj, Template<T> tmpl) 
	{
		byte[] data = null;
		// As in the untemplated overload, null input and IOException both come back as null, so
		// callers cannot tell them apart.
		if (obj != null)
		{
			try
			{
				data = pack.write(obj, tmpl);
			}
			catch (IOException e)
			{
				
			}
		}
		
		return data;
	}

	/**
	 * 使用msgpack解包数据
	 * @param data 待解包的字节数组
	 * @param type 解包对应的数据类型
	 * @return 解包结果对象
	 */
	public static <T> T unpack (byte[] data, Class<T> type) 
	{
		MessagePack pack = new MessagePack();
		return unpack (pack, data, type);
	}
	
	/**
	 * 使用msgpack解包数据
	 * @param pack 解包对象
	 * @param data 待解包的字节数组
	 * @param type 解包对应的数据类型
	 * @return 解包结果对象
	 */
	@SuppressWarnings("unchecked")
    public static <T> T unpack (MessagePack pack, byte[] data, Class<T> type) 
	{
	    T result = null;
	    // Null data yields null without calling read; a decode IOException also yields null.
	    if (data != null)
	    {
	        try
	        {
	            result = (T)pack.read(data, type);
	        }
	        catch (IOException e)
	        {
                
            }
	    }
	    
        return result;
	}

	/**
	 * 使用msgpack解包数据
	 * @param data 待解包的字节数组
	 * @param tmpl 待解包数据对象的模板
	 * @return 解包结果对象
	 */
	public static <T> T unpack (byte[] data, Template<T> tmpl) 
	{
		MessagePack pack = new MessagePack();
		return unpack (pack, data, tmpl);
	}
	
	/**
	 * 使用msgpack解包数据
	 * @param data 待解包的字节数组
	 * @param tmpl 待解包数据对象的模板
	 * @return 解包结果对象
	 */
	@SuppressWarnings("unchecked")
    public static <T> T unpack (MessagePack pack, byte[] data, Template<T> tmpl) 
	{
	    T result = null;
	    // Same contract as the Class overload: null data or a decode IOException gives null.
	    if (data != null)
	    {
    	    try
    	    {
    	        result = (T)pack.read (data, tmpl);
	        }
	        catch (IOException e)
	        {
                
            }
	    }

	    return result;
	}

	/**
	 * 从文件中依次解包指定类型的对象
	 * @param pack 解包对象
	 * @param file 待解包数据文件
	 * @param tmpl 待解包数据对象的模板
	 * @param reader 接收解包对象的回调
	 * @return 解包文件中的对象传递给回调函数reader以便外接处理，只要有一个对象解包出错，则返回false，否则返回true
	 */
	public static <T> boolean unpackFile (MessagePack pack, File file, Template<T> tmpl, ArrayReader<T> reader)
	{
		// A missing file counts as success with no callbacks, not as an error.
		if (!file.exists())
		{
			return true;
		}
		
		boolean result = true;
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream (file);
			// Opening failures and decode failures both end up as false; the stream is closed in
			// every case below.
			result = unpackStream (pack, inputStream, tmpl, reader);
		}
		catch (IOException e)
		{
			result = false;
		}
		finally
		{
		    if (inputStream != null)
		    {
		        try
		        {
		            inputStream.close();
		        }
		        catch (IOException e)
		        {
		        }
		    }
		}
		
		return result;
	}

	/**
	 * 从数据流中依次解包指定类型的对象
	 * @param pack 解包对象
	 * @param inputStream 待解包数据流
	 * @param tmpl 待解包数据对象的模板
	 * @param reader 接收解包对象的回调
	 * @return 解包数据流中的对象传递给回调函数reader以便外接处理，只要有一个对象解包出错，则返回false，否则返回true
	 */
	public static <T> boolean unpackStream (MessagePack pack, InputStream inputStream, Template<T> tmpl, ArrayReader<T> reader)
	{
		boolean result = true;
		// With a null reader nothing is read from the stream and the result stays true.
		if (null != reader)
		{
			try
			{
				Unpacker unpacker = pack.createUnpacker(inputStream);
				// The stream must hold one msgpack array; each element is decoded with tmpl and
				// handed to readOne with its index and the array size.
				int arraySize = unpacker.readArrayBegin();
				for (int i = 0; i<arraySize; ++i)
				{
					reader.readOne (i, arraySize, tmpl.read(unpacker, null));
				}

				// readOne has already been called for every element by the time a trailing read
				// error turns the result false.
				unpacker.readArrayEnd();
			}
			catch (IOException e)
			{
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * 依次从打包的数组中处理解包对象的数据回调接口
	 *
	 * @param <T> 解包对象的类型
	 */
	public static interface ArrayReader<T>
	{
		/**
		 * 增加一个对象对象时对使用程序的通知函数
		 * @param index 读取到的对象位置，从0开始
		 * @param total 总的对象个数
		 * @param obj 读取到的对象
		 */
		public void readOne (int index, int total, T obj);

		/**
		 * Not called by unpackStream.
		 */
		public boolean endRead ();
	}
}
