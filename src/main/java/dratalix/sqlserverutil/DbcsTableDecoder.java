/*
 * Decodes bytes to chars through a single-byte table and per-lead-byte trail tables, one call per
 * chunk of input. A lead byte that ends a non-final chunk is held in pendingLead and paired with
 * the first byte of the next call; decode reports its progress in bytesConsumed and charsWritten.
 */
package dratalix.sqlserverutil;

		public class DbcsTableDecoder extends Coder
		{
		  private int[] singleByteMap;
		  /**
		   * A null row marks a byte that is not a lead byte.
		   */
		  private int[][] doubleByteMap;

			private int  pendingLead=0;
			private boolean hasPendingLead=false;
		  
		  public DbcsTableDecoder(int[] singleByteMap, int[][] doubleByteMap)
		  {
		  	this.singleByteMap=singleByteMap;
		  	this.doubleByteMap=doubleByteMap;
		  }
		   
		  /**
		   * charsToDecode is the number of input bytes and charsDecoded the room left in buffOut;
		   * the return value is the number of chars written.
		   */
		  public int decode(/*IN*/  byte[] buffIn,
		                                    /*IN*/  int indexIn,
		                                    /*IN*/  int charsToDecode,
		                                    /*OUT*/ char[] buffOut,
		                                    /*IN*/  int indexOut,
		                                    /*IN*/  int charsDecoded,
		                                    /*IN*/  boolean finalPart) throws UtilException
		{
			// No input, or no room for output. On the final part, a leftover
			// lead byte is an error under strict decoding and is dropped otherwise.
			if (charsToDecode==0 || charsDecoded== 0)
			{
				if (finalPart)
				{
					if (hasPendingLead)
					{if ( ConversionContext.strict) throw  UtilException.createError("Destination buffer too small or partial character encountered!");}
					reset();
				}
				bytesConsumed=charsWritten=0;
			  return bytesConsumed;
			}
			int bytesUnconsumed=charsToDecode;
			int charsUnwritten=charsDecoded;
			if (hasPendingLead)
			{
				// The early return guarantees at least one byte and one free char here.
				buffOut[indexOut++]=(char)doubleByteMap[pendingLead][buffIn[indexIn++]& 0xFF];
				bytesUnconsumed--;
				charsUnwritten--;
				hasPendingLead=false;
			}
			
			while(bytesUnconsumed > 0 && charsUnwritten > 0)
			{
				int value=buffIn[indexIn]& 0xFF;
				if (doubleByteMap[value]==null)  		//If there's no match in the doubleByte map
				{
					buffOut[indexOut++]=(char)singleByteMap[value];
					indexIn++;
					bytesUnconsumed--;
					charsUnwritten--;
				}
				else
				{
					if (bytesUnconsumed==1)				// Not enough bytes to decode a double
					{
						if (finalPart)
						{
							if ( ConversionContext.strict)	throw UtilException.createError("invalid encoded data");
							else
							{
								buffOut[indexOut++]= '?';
								bytesUnconsumed--;
								charsUnwritten--;
								hasPendingLead= false;
							}
						}
						else
						{
							pendingLead=value;
							hasPendingLead=true;
							// Zeroing counts the held lead byte as consumed, so the caller does
							// not pass it again.
							bytesUnconsumed=0;
						}
						break;
					}
					buffOut[indexOut++]=(char)doubleByteMap[value][buffIn[indexIn+1]& 0xFF];
					indexIn+=2;
					bytesUnconsumed-=2;
					charsUnwritten--;
				}
			}
			// Example: 5 bytes (single, pair, single, lead) on a non-final call with room for 4
			// chars gives charsWritten 3 and bytesConsumed 5.
			charsWritten=charsDecoded-charsUnwritten;
			bytesConsumed=charsToDecode-bytesUnconsumed;
			return charsWritten;
		}

		/**
		 * Drops any held lead byte.
		 */
		public void reset()
		{
			hasPendingLead=false;
		}
		  

			
	}
