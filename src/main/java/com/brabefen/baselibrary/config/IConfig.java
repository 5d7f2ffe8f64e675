package com.brabefen.baselibrary.config;

/**
 * 实现应用配置文件读写的接口
 */
public interface IConfig {

    /**
     * 打开配置文件
     */
    public void open();

    /**
     * 关闭配置文件
     */
    public void close();

    /**
     * 查询是否处于关闭状态
     */
    public boolean isClosed();

    /**
     * 清除配置文件内容
     */
    public void clear();

    /**
     * 保存实体到本地
     */
    public void setConfig(Object entity);

    /**
     * 调取本地保存的信息
     */
    public <T>T getConfig(Class<T> clazz);

    /**
     *设置字符串数据
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setString(String key, String value);

    /**
     * 获取配置的字符串数据
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public String getString(String key, String defaultValue);
    /**
     * 设置字符串数据
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setString(int key, String value);

    /**
     * 获取配置的字符串数据
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public String getString(int key, String defaultValue);

    /**
     * 设置整型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setInt(String key, int value);

    /**
     * 获取配置的整型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public int getInt(String key, int defaultValue);

    /**
     * 设置整型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setInt(int key, int value);

    /**
     * 获取配置的整型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public int getInt(int key, int defaultValue);
    /**
     * 设置长整型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setLong(String key, long value);

    /**
     * 获取配置的长整型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public long getLong(String key, Long defaultValue);

    /**
     * 设置长整型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setLong(int key, long value);

    /**
     * 获取配置的长整型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public long getLong(int key, Long defaultValue);

    /**
     * 设置短整型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setShort(String key, short value);

    /**
     * 获取配置的短整型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public short getShort(String key, Short defaultValue);

    /**
     * 设置短整型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setShort(int key, short value);

    /**
     * 获取配置的短整型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public short getShort(int key, Short defaultValue);

    /**
     * 设置布尔型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setBoolean(String key, Boolean value);

    /**
     * 获取配置的布尔型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public boolean getBoolean(String key, Boolean defaultValue);

    /**
     * 设置布尔型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setBoolean(int key, Boolean value);

    /**
     * 获取配置的布尔型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public boolean getBoolean(int key, Boolean defaultValue);

    /**
     * 设置双精度型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setDouble(String key, double value);

    /**
     * 获取双精度型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public double getDouble(String key, Double defaultValue);

    /**
     * 设置双精度型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setDouble(int key, double value);

    /**
     * 获取双精度型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public double getDouble(int key, Double defaultValue);

    /**
     * 设置单精度型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setFloat(String key, float value);

    /**
     * 获取单精度型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public float getFloat(String key, Float defaultValue);

    /**
     * 设置单精度型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setFloat(int key, float value);

    /**
     * 获取单精度型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public float getFloat(int key, Float defaultValue);

    /**
     * 设置字节型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setByte(String key, byte[] value);

    /**
     * 获取字节型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public byte[] getByte(String key, byte[] defaultValue);

    /**
     * 设置字节型参数
     * @param key 配置参数的键
     * @param value 配置参数的值
     */
    public void setByte(int key, byte[] value);

    /**
     * 获取字节型参数
     * @param key 配置参数的键
     * @param defaultValue 默认的配置参数值
     */
    public byte[] getByte(int key, byte[] defaultValue);

    /**
     * 是否读取配置文件
     */
    public Boolean isLoadConfig();

    /**
     * 读取配置文件
     */
    public void loadConfig();

    /**
     * 删除配置数据
     * @param key 配置参数的键
     */
    public void remove(String key);

    /**
     * 删除多个配置数据
     * @param keys 配置参数的键
     */
    public void remove(String...keys);

}
