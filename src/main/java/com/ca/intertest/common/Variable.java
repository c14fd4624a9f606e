package com.ca.intertest.common;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.Numbers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;

/**
 * Variable type
 */
public abstract class Variable extends TreeObject {
	
	// Constant
	private static final String UNDERFLOW_FORMAT = Messages.Variable_0;
	final static String cacopyright = "Copyright © 2017 Example Vendor"; //$NON-NLS-1$
	 private static final String CORE_WORD = "Memory"; //$NON-NLS-1$
	public static final String NOT_AVAILABLE = Messages.Variable_23;
	public static final String GROUP_LEVEL = Messages.Variable_3;
	public static final String NOT_DISPLAYABLE = Messages.Variable_4;
	public static final String NOT_VARIABLE = Messages.Variable_5;
	public static final String NA = Messages.Variable_6;
	public static final String CORE = "(" + CORE_WORD + " Expression)"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String KEYWORD = Messages.Variable_9;
	
	// Datatype Context
	public enum DataType {
		ALPHA,
		ARRAY,
		GROUP,
		INDEX,
		POINTER,
		SIGNED,
		UNSIGNED,
		FLOAT,
		GRAPHIC,
		BIT,
		UNKNOWN;
	};
	
	// Storage Type Context
	public enum StorageType {
		CHAR,
		BIN,
		PACK,
		HEX,
		INTERNAL,
		EXTERNAL,
		DISPLAY,
		DISPLAY_SIGNED_LEFT,
		DISPLAY_SIGNED_SEPARATE,
		DISPLAY_SIGNED_SEPARATE_LEFT;
	}
	
	// Basic Instance Data
	public Integer baseoffset = null;
	private Integer datasize = null;
    protected DataType datatype = null; 
    protected Integer decimalpoint = new Integer(0);
    protected Integer length = new Integer(0);
	protected Integer level = new Integer(0);
    protected String picture = null;
	protected StorageType storagetype = null;
	protected boolean isVarying = false;

	// Basic Interface Methods
	public Variable(Element element) throws ITException {
		super(element);	
		//
	    // Check Type
		//
		if(this.getType() != 1)
			throw new ITException(Messages.Variable_10);
			
				
		// Capture Static Variable Data 	
		length = (Integer) Attribute.getValue("length", element); //$NON-NLS-1$
		baseoffset = (Integer) Attribute.getValue("structureoffset", element); //$NON-NLS-1$
		this.level = (Integer)Attribute.getValue("level", element); //$NON-NLS-1$
	}

	// Getter Methods
	public int getDatasize() {
		if (this.datasize == null)
			setDatasize();
		return this.datasize.intValue();
	}

	// Return size of edit
	public int getEditSize() {
		int size = getDatasize();
		// getDatatype() is not used here, so datatype must already be set by setDatatype() or an
		// earlier call, or the switch throws NullPointerException.
		switch (this.datatype) {
		case SIGNED:
		case UNSIGNED:
			// Two extra characters leave room for a sign and a decimal point in the edited text of
			// a numeric field.
			size += 2;		// +/-, decimal point
			break;
		default:
			break;
		}
		return size;
	}	
	
	
	public DataType getDatatype() {
		if(datatype == null)
			this.setDatatype();
		return this.datatype;
	}

	public int getDecimalpoint(){
		return this.decimalpoint.intValue();
	}

	// Abstract Methods
	public abstract String getDisplayValue() throws Exception;

	/*
	 * getValue allows the value to be extracted from a passed byte array
	 * rather than the Backingdata variable
	 */
	public String getValue(byte[] ebytes) throws Exception {	
		// Recomputes datasize and decimalpoint on every call, so the scaling below always uses the
		// current significant-right-digits value.
		this.setDatasize();	
		if (ebytes == null)
			return "";	//$NON-NLS-1$
		try {
			BigDecimal decvalue = null;
			String value = ""; //$NON-NLS-1$
			BigInteger bi = null;
			switch (this.datatype) {
			case INDEX:
				// BigInteger reads the bytes as big-endian two's complement, so a high bit of one
				// in the first byte yields a negative value.
				bi = new BigInteger(ebytes);
				BigDecimal idxDecimal = new BigDecimal(bi);
				int denominator = ((Integer)Attribute.getValue("gt_fsiz", this)).intValue() + 1;  //$NON-NLS-1$
				
				// The stored value is a byte displacement and one is added to get a one-based
				// index, e.g. gt_fsiz 9 gives a denominator of 10, so a displacement of 20 shows
				// as 3.
				Integer val = ((idxDecimal.intValue()) / denominator) + 1;
				return val.toString();
			case SIGNED:
			case UNSIGNED:
				
				switch (this.storagetype) {
				case PACK:
					decvalue = new BigDecimal(Numbers.unpack(ebytes));
					break;
				case DISPLAY:
				case DISPLAY_SIGNED_LEFT:
				case DISPLAY_SIGNED_SEPARATE:
				case DISPLAY_SIGNED_SEPARATE_LEFT:
					decvalue = Numbers.formatDisplayNumber(ebytes);
					break;
				default:
					bi = new BigInteger(ebytes);
					decvalue = new BigDecimal(bi);
				}
				
				if (this.decimalpoint != 0)
					decvalue = decvalue.movePointLeft(this.decimalpoint);

				value = decvalue.toPlainString();
				//add positive sign to Signed numbers.
				if (this.datatype == DataType.SIGNED && decvalue.signum() == 1)
					value =  "+" + value; //$NON-NLS-1$
				return value;
			default:
				if (this.decimalpoint != 0) {
					StringBuilder sb = new StringBuilder();
					sb.append(HexUtil.toString(ebytes, true));
					// Puts the point decimalpoint characters from the right of the text; a
					// decimalpoint larger than the text length throws
					// StringIndexOutOfBoundsException.
					sb.insert(sb.length() - this.decimalpoint, '.');
					value = sb.toString();
				} else
					value = varyCheck(HexUtil.toString(ebytes, true), true);
				break;					
			}
			return value;
		}catch (Exception e) {
			throw e;
		}
	}
	
	/*
	 * Varying support (Alpha Datatype)
	 */
	public abstract String varyCheck(String s, boolean isNetToHost);
	
	
	/*
	 * getEditValue will return the variable value in edit mode
	 * member instance data associated with variable
	 * Will throw Exception
	 */
	public String getEditValue() throws Exception {
		return getValue(getData());
	}

	/*
	 * getHexValue will return the variable value in hex mode
	 * member instance data associated with variable
	 */
	public String getHexValue(byte[] bytes) {
		if(bytes == null)
			return NOT_AVAILABLE;		
		// Fields shorter than 9 bytes pass their declared length, and longer ones are converted in
		// full.
		return (length < 9 ? HexUtil.toHex(bytes, length): HexUtil.toHex(bytes));
	}
	
	/*
	 * getHexValue will return the variable value in hex mode
	 * member instance data associated with variable
	 */
	public String getHexValue() {
		return getHexValue(getData());
	}
	
	/*
	 * getData will return the backing data value associated to the variable
	 * derived from the member instance data bytes collection
	 */
	public byte[] getData() {
		if (backingdata != null)
			try {
				// Positions the shared buffer before reading, so each call reads from this
				// variable's own offset no matter where earlier reads left it.
				backingdata.position(getOffset());
				int bblength = length;
				// When the buffer ends before the field does, the returned array is shorter than
				// length and an underflow is logged instead of throwing.
				if (bblength > backingdata.remaining()){
					bblength = backingdata.remaining();
					Logger.loggit(4, String.format(UNDERFLOW_FORMAT, getName()));					
				}
				byte[] bytes = new byte[bblength];
				backingdata.get(bytes);
				return bytes;
			} catch (Exception e) {
				Logger.loggit(e);
			}
		// Also returns null when reading fails or there is no backing data, and callers treat null
		// as data not available.
		return null;
	}
	
	/*
	 * Data Shortcut Methods
	 */
	public int getLength() {
		return this.length.intValue();
	}
	public int getLenth() {   // alternate spelling of getLength
		return this.length.intValue();
	}
	public String getPicture() {
		if (picture == null)
			picture = ((String)Attribute.getValue("gt_pic", this)).toUpperCase(); //$NON-NLS-1$
		return this.picture;
	}
	public StorageType getStoragetype() {
		return storagetype;
	}

	/*
	 * Abstract Editing Methods
	 */
	public abstract boolean canEditDisplay();
	
	public abstract boolean canEditHex();
	
	/**
	 * Updates variable hex value
	 * 
	 * @param session
	 *            the debug session
	 * @param hexvalue
	 *            the value (hexadecimal)
	 * @return false when validation or sending fails
	 */
	public boolean updateHexValue(debugSession session, String hexvalue) {
		try {
			if (validateHexValue(hexvalue)) {
				//check if we need to reverse order of hexvalue
				String str = checkRestoreOrder(session, hexvalue);
				if (null != str)
					hexvalue = str;
				
				byte[] newvalue = HexUtil.HextoBytes(hexvalue);
				
				if (newvalue.length < this.length)
					newvalue = HexUtil.sizeBytes(newvalue, this.length);
				
				MemoryUpdate memory = new MemoryUpdate(session);				
				memory.sendMemoryUpdateMessage(HexUtil.toHex(newvalue,0), HexUtil.toHex(getData(),0), this.address);

			}
		} catch (Exception e) {
			Logger.loggit(e);
			return false;
		}
		return true;
	}

	/*
	 * check if backingdata is the level 1 REGS keyword in a batch session. Will reverse if required.
	 */
	public String checkRestoreOrder(debugSession session, String value) {
		// Only the level-1 REGS keyword in a batch session, with exactly 256 hex characters (128
		// bytes), is reordered.
		if (this.level == 1 && "REGS".equals(this.getKeyword()) && //$NON-NLS-1$
				session.isBatch() && 
				value.length() == 256){
			//when in batch, backingdata order is reversed.
			byte[] ebytes = new byte[128];
			HexUtil.HextoBytes(value, ebytes);
			ByteBuffer bb = ByteBuffer.wrap(ebytes);
			
			//reverse the backingdata order and return an array.
			return HexUtil.toHex(this.restoreBackingdata(bb).array(), 256);
		}
		return null;
	}

	
	/**
	 * Called to update the variable
	 * 
	 * @param session
	 *            the debug session
	 * @param value
	 *            the value (hexadecimal or trimmed, depending the data type)
	 * @return true if the value was updated
	 * @throws Exception 
	 */
	public boolean updateValue(debugSession session, String value) throws Exception {
		try{
			if(!validateValue(value))
				return false;
			else		
				return updateHexValue(session, HexUtil.toHex(getBytesFromString(value, getData()),0));
		}
		catch(Exception e){
			throw e;
		}
	}	
	
	public boolean validateHexValue(String hexvalue) throws Exception{
		byte[] bytes = HexUtil.HextoBytes(hexvalue);
		if(bytes == null || bytes.length > this.length)
			throw new ITException(Messages.Variable_16);
		return true;
	}
	
	public boolean validateValue(String value) throws Exception{
		if(value ==null)
			throw new ITException(Messages.Variable_17);
		String compare;
		try{
			compare = getDisplayValue();
		}
		catch(Exception e){
			compare="";
		}
		
		// Text equal to the current display value is accepted as is, without numeric or length
		// checks.
		if (value.equals(compare))
			return true;
		
		boolean valid;
		switch (this.datatype) {
		case SIGNED:
		case UNSIGNED:
			BigDecimal dectemp = Numbers.formatNumber(value);
			valid = Numbers.validateNumber(dectemp, this.decimalpoint, getDatasize(), datatype == DataType.SIGNED);	
			
			if (valid && storagetype == StorageType.BIN) {
				// The ...ValueExact calls are used only for their ArithmeticException, which
				// rejects unscaled values that do not fit a 1-, 2-, 4- or 8-byte binary field.
				dectemp = new BigDecimal(dectemp.unscaledValue());
				switch (this.length) {
				case 1: dectemp.byteValueExact();
					break;
				case 2: dectemp.shortValueExact();
					break;
				case 4: dectemp.intValueExact();
					break;
				default: dectemp.longValueExact();
				}				
			}
			break;
		default:
			if(HexUtil.rightTrim(value).length()>getDatasize())
				throw new ITException(Messages.Variable_19);
			else
				valid = true;
		}
		return valid;
	}
	
	public byte[] getBytesFromString(String value, byte[] inbytes) throws Exception{
		BigInteger bigint;
		byte[] bytes=null;
		
		validateValue(value);
			
		boolean signed = (datatype == DataType.SIGNED);
		switch(datatype){
		case INDEX:
			
			int multiplier = ((Integer)Attribute.getValue("gt_fsiz", this)).intValue() + 1;  //$NON-NLS-1$
			Integer idx = Integer.valueOf(value).intValue() -1;	
			
			idx = idx *multiplier;

			bytes = HexUtil.HextoBytes(HexUtil.toHex(idx.intValue()));
			break;
		case SIGNED:
		case UNSIGNED:		
			BigDecimal dectemp = Numbers.formatNumber(value);
			// setScale without a rounding mode throws ArithmeticException when the input has more
			// fraction digits than decimalpoint allows.
			dectemp = dectemp.setScale(decimalpoint);
			dectemp.setScale(decimalpoint);
			bigint = dectemp.unscaledValue();
			switch(storagetype){
			case BIN:
				String str =  HexUtil.toHex(bigint.toByteArray()); 
				
				//need to look for '-'
				char ch = value.charAt(0);	
				// A leading "-" is not counted here; the byte count comes only from the
				// two's-complement hex text.
				int lth = str.length()/2; //adjust to bytes [note: negative sign does not have a nibble]  
				String pad = "00"; //$NON-NLS-1$
				if(ch == '-')
					pad = "FF"; //$NON-NLS-1$
				
				// Sign-extends to the width of inbytes with FF for negatives and 00 otherwise,
				// e.g. -1 in a 4-byte field becomes FFFFFFFF.
				if(lth < inbytes.length){
					StringBuffer sb = new StringBuffer();
					
					for(int i=inbytes.length;i>lth;i--)
						sb.append(pad);				//create pad
					
					str = sb.toString()+str;	//insert pad
				}
					 
				bytes = HexUtil.HextoBytes(str);				
				break;
			case PACK:
				bytes = Numbers.pack(bigint, length, signed);
				break;
			case DISPLAY:
				bytes = Numbers.buildDisplayNumber(bigint, length, true);
				break;
			case DISPLAY_SIGNED_LEFT:
				bytes = Numbers.buildDisplayNumber(bigint, length, false);
				break;
			
			case DISPLAY_SIGNED_SEPARATE:
				// The separate sign takes one byte, so only length-1 bytes hold digits.
				bytes = Numbers.buildDisplayNumberSeparate(bigint, length-1, true);
				break;
			case DISPLAY_SIGNED_SEPARATE_LEFT:
				bytes = Numbers.buildDisplayNumberSeparate(bigint, length-1, false);
				break;
			default:
				bytes = HexUtil.sizeBytes(bigint.toByteArray(), length);
			}
			break;
		default: //all other datatypes are treated as character data
			String string;	
			if(!isVarying)
				string = HexUtil.spaceFill(value, length);
			else{
				string = varyCheck(value, false);
			}
			if(inbytes == null)
				inbytes = getData();
			// For character data the bytes are written into inbytes and that same array is
			// returned.
			HexUtil.StringtoBytes(string, inbytes);
			bytes = inbytes;
			break;
		}
		
		return bytes;
	}
	

	
	/*
	 * Protected Helper Methods
	 */
	@Override
	protected int getOffset() {
		int offset = this.baseoffset;
		offset -= this.getBackingdataOffset();
		// A base offset before the backing data start is clamped to 0.
		return offset < 0? 0: offset;
	}

	protected void setDatasize() {
		if(this.datatype == null)
			setDatatype();
		this.decimalpoint = new Integer(0);
		switch (this.datatype) {
		case ALPHA:
			// There is no break here, so ALPHA also falls through to the default and sets datasize
			// to length.
			this.decimalpoint = getSigFigRight(); //SignificantRightDigits attribute
		default:
			this.datasize = new Integer(this.length);
			break;
		case INDEX:
		case POINTER:
				this.datasize = Numbers.IntSize;
			break;
		case SIGNED:
		case UNSIGNED:
			switch (storagetype) {
			case BIN:
				switch (length) {
				case 1:
					this.datasize = Numbers.ByteSize;
					break;
				case 2:
					this.datasize = Numbers.ShortSize;
					break;
				case 4:
					this.datasize = Numbers.IntSize;
					break;
				default:
					this.datasize = Numbers.LongSize; 
				}
				break;
			case PACK:
				// Packed decimal keeps two digits per byte except for the sign nibble, e.g. length
				// 4 gives 7 digits.
				this.datasize = (length * 2) - 1;
				break;
			case DISPLAY_SIGNED_SEPARATE:
			case DISPLAY_SIGNED_SEPARATE_LEFT:
				this.datasize = length - 1;
				break;
			default:
				this.datasize = length;
			}
			this.decimalpoint =  getSigFigRight();	//SignificantRightDigits attribute
			break;
		}
	}
	
	
	protected abstract int getSigFigRight() ;
	
	/*
	 * Abstract Protected Methods
	 */
	protected abstract void setDatatype();

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


}
