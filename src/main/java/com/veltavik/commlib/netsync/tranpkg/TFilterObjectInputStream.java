/*
 * Deserializes only classes whose names appear in a fixed allow-list: resolveClass runs for each
 * class descriptor in the stream and throws InvalidClassException for any other name before that
 * class is loaded.
 */
package com.veltavik.commlib.netsync.tranpkg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

/**
 * 只允许反序列化指定类的对象输入流，用于读取其他结点传来的包和报告
 */
class TFilterObjectInputStream extends ObjectInputStream {
    private List AllowClassList;

    public TFilterObjectInputStream(InputStream in, String[] AllowClassNames) throws IOException {
        super(in);
        AllowClassList = Arrays.asList(AllowClassNames);
    }

    /**
     * Names are compared exactly as they appear in the stream, so an array such as byte[] must be
     * listed as [B.
     */
    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!AllowClassList.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "不允许反序列化的类");
        }
        return super.resolveClass(desc);
    }
}
