/*
 * Reads a parsed method record to answer reflection-style questions about one method or
 * constructor. Names, the descriptor and the thrown exception class names are looked up in the
 * owning class's constant pool by index and resolved to JClass objects. Queries about bytecode go
 * through getCode, which finds the Code attribute and remembers its index for later calls. If
 * there is no Code attribute, these queries return an empty string, zero or an empty array instead
 * of failing.
 */
package org.welrano.bytecode.reflect;

import java.util.ArrayList;

import org.welrano.bytecode.AttributeCode;
import org.welrano.bytecode.AttributeExceptions;
import org.welrano.bytecode.JType;
import org.welrano.bytecode.LineNumberInfo;
import org.welrano.bytecode.LocalVariableInfo;
import org.welrano.bytecode.MethodInfo;

public abstract class JInvokable implements JMember
{
    protected MethodInfo info;
    /**
     * Index of the Code attribute found by the last search. Integer.MAX_VALUE means nothing is
     * cached yet, so the range test in getCode fails until a search succeeds.
     */
    private int codeLastIndex = Integer.MAX_VALUE;

    protected JInvokable(MethodInfo info)
    {
        this.info = info;
    }

    public int getModifiers()
    {
        return this.info.accessFlags;
    }

    public JClass getDeclaringClass() throws ClassNotFoundException
    {
        return JClass.forName(this.info.ci.thisClass.stringValue());
    }

    public JClass[] getParameterTypes() throws ClassNotFoundException
    {
        // Only the argument part of the pool's descriptor string is parsed, and each argument type
        // becomes a JClass in declaration order.
        JType argTypes[] = JType.parseMethodDescArgTypes(this.info.ci.pool[this.info.descriptorIndex].stringValue());
        JClass[] result = new JClass[argTypes.length];
        for (int i = 0; i < argTypes.length; i++) {
            result[i] = JClass.create(argTypes[i]);
        }
        return result;
    }

    public String getName() 
    {
	return this.info.ci.pool[this.info.nameIndex].stringValue();
    }

    public JClass[] getExceptionTypes() throws ClassNotFoundException
    {
	ArrayList<JClass> exList = new ArrayList<>();

	// Every Exceptions attribute is scanned, not only the first. Each table entry is a pool index
	// whose string is the class name passed to JClass.forName. With no such attribute the result
	// is an empty array.
	for (int i = 0; i < this.info.attributeCount; ++i) 
        {
	    if (this.info.attributes[i] instanceof AttributeExceptions) 
            {
		AttributeExceptions attr = (AttributeExceptions) this.info.attributes[i];
		for (int j = 0; j < attr.numberOfExceptions; ++j) 
                {
		    exList.add(JClass.forName(this.info.ci.pool[attr.exceptionIndexTable[j]].
		      stringValue()));    
                }
            }
        }

	return exList.toArray(new JClass[exList.size()]);
    }

    /**
     * The cached index is reused only while it is still in range and still points at a Code
     * attribute. Otherwise a linear search runs and caches the first match. When nothing matches,
     * null is returned and the cache stays unset, so each later call searches again.
     */
    private AttributeCode getCode() 
    {
        // check cached Code Attribute
        if (this.codeLastIndex < this.info.attributeCount && 
          this.info.attributes[this.codeLastIndex] instanceof AttributeCode) 
        {
            return (AttributeCode) this.info.attributes[this.codeLastIndex];
        }          

        for (int i = 0; i < this.info.attributeCount; ++i) 
        {            
	    if (this.info.attributes[i] instanceof AttributeCode) 
            {
                // cache
                this.codeLastIndex = i;
                return (AttributeCode) this.info.attributes[this.codeLastIndex];
            }
        }

        return null;
    }

    public String disassemble() 
    {
	AttributeCode code = getCode();
	// Disassembles the whole body, from offset 0 up to codeLength.
	return code != null ? code.disassemble(0, code.codeLength) : "";
    }

    public String disassemble(int startPos, int endPos) 
    {
	AttributeCode code = getCode();
	// The offsets go to the Code attribute unchanged, with no range check here.
	return code != null ? code.disassemble(startPos, endPos) : "";
    }

    public int maxStack() 
    {
	AttributeCode code = getCode();
	// A method without a Code attribute reports 0, as maxLocals and getCodeLength do.
	return code != null ? code.maxStack : 0;
    }

    public int maxLocals() 
    {
	AttributeCode code = getCode();
	return code != null ? code.maxLocals : 0;
    }

    public LineNumberInfo[] getLineNumberInfos() 
    {
	AttributeCode code = getCode();
	return code != null ?
	  code.getLineNumberInfos() :
	  new LineNumberInfo[0];
    }

    public LocalVariableInfo[] getLocalVariableInfos() 
    {
	AttributeCode code = getCode();
	return code != null ?
	  code.getLocalVariableInfos() :
	  new LocalVariableInfo[0];
    }

    public int getCodeLength() 
    {
	AttributeCode code = getCode();
	return code != null ? code.codeLength : 0;
    }

    public MethodInfo getInfo() 
    {
        return this.info;
    }
}
