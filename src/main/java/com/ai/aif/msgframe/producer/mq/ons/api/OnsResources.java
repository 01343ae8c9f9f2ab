/*
 * Holds started ONS clients for the JVM behind a holder-class singleton, in three caches: plain,
 * order and transaction producers. Each getter builds a key from the model's subject and cluster
 * name. On the first miss it reads ProducerId, AccessKey and SecretKey from the destination, adds
 * the broker URL as the ONS address, then creates and starts the client. The client is cached only
 * if it starts. clearConnResources shuts down and empties the plain and order caches, so later
 * calls rebuild them.
 */
package com.ai.aif.msgframe.producer.mq.ons.api;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.ons.OnsProducerModel;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnsResources {
	private static final Logger log = LoggerFactory.getLogger(OnsResources.class);

	/**
	 * Each map is also its own lock during creation, so building a plain producer never waits on
	 * building an order or transaction one.
	 */
	private volatile ConcurrentHashMap<String, Producer> PRODUCER_MAP = new ConcurrentHashMap<>();
	private volatile ConcurrentHashMap<String, OrderProducer> ORDERPRODUCER_MAP = new ConcurrentHashMap<>();
	private volatile ConcurrentHashMap<String, TransactionProducer> TXPRODUCER_MAP = new ConcurrentHashMap<>();

	/**
	 * Private, so the only instance is the one handed out by getInstance.
	 */
	private OnsResources() {
	}

	private static class LazyHolder {
		private static final OnsResources INSTANCE = new OnsResources();
	}

	public static final OnsResources getInstance() {
		return LazyHolder.INSTANCE;
	}

	Producer getProducerByCache(OnsProducerModel model)
			throws MsgFrameException {

		// The key is upper-cased, so subject 'order' on cluster 'c1' gives
		// 'PRODUCER_ORDER_C1_GROUP', and models differing only in letter case share a client.
		String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_"
				+ model.getClusterName().toUpperCase() + "_GROUP";
		// Unlocked fast path that ConcurrentHashMap allows during concurrent writes; the second
		// check under the lock stops two threads from starting two clients for one key.
		if (!PRODUCER_MAP.containsKey(key)) {
			synchronized (PRODUCER_MAP) {
				if (!PRODUCER_MAP.containsKey(key)) {
					Properties properties = new Properties();
					// Credentials come from the destination, not from the key, so the first model
					// seen for a key fixes the ProducerId and keys for every later caller with the
					// same subject and cluster.
					String producerId = model.getDestinationInfo().getModel().getDestination().getProducerId();
					// A null or blank value stops creation before any client exists, and the
					// message names the destination to point at the setting.
					if (StringUtils.isBlank(producerId)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的ProducerId" + producerId + "不能为空");
					}
					properties.put(PropertyKeyConst.ProducerId, producerId);
					String accessKey = model.getDestinationInfo().getModel().getDestination().getAccessKey();
					if (StringUtils.isBlank(accessKey)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的AccessKey" + accessKey + "不能为空");
					}
					properties.put(PropertyKeyConst.AccessKey, accessKey);
					String secretKey = model.getDestinationInfo().getModel().getDestination().getSecretKey();
					if (StringUtils.isBlank(secretKey)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的SecretKey" + secretKey + "不能为空");
					}
					properties.put(PropertyKeyConst.SecretKey, secretKey);
					// The ONS address comes from the broker model, not from the destination.
					properties.put(PropertyKeyConst.ONSAddr,
							model.getBroker().getUrl());
					Producer producer = ONSFactory.createProducer(properties);
					// If start fails, the producer is shut down and not cached, so the next call
					// tries to create it again.
					try {
						producer.start();
					} catch (Exception e) {
						producer.shutdown();
						throw new MsgFrameException("创建producer对象失败"
								+ model, e);
					}
					PRODUCER_MAP.put(key, producer);
				}
			}
		}
		// Read outside the lock; every failure path above throws, so on a normal exit the key is
		// present.
		return PRODUCER_MAP.get(key);
	}

	OrderProducer getOrderProducerByCache(OnsProducerModel model)
			throws MsgFrameException {

		// The 'ORDER_' prefix, as in 'ORDER_PRODUCER_ORDER_C1_GROUP', gives the same subject and
		// cluster separate plain and order clients built from the same credentials.
		String key = "ORDER_PRODUCER_" + model.getSubject().toUpperCase() + "_"
				+ model.getClusterName().toUpperCase() + "_GROUP";
		if (!ORDERPRODUCER_MAP.containsKey(key)) {
			synchronized (ORDERPRODUCER_MAP) {
				// Same validation and properties as getProducerByCache; only the factory method
				// and the cache differ.
				if (!ORDERPRODUCER_MAP.containsKey(key)) {
					Properties properties = new Properties();
					String producerId = model.getDestinationInfo().getModel().getDestination().getProducerId();
					if (StringUtils.isBlank(producerId)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的ProducerId" + producerId + "不能为空");
					}
					properties.put(PropertyKeyConst.ProducerId, producerId);
					String accessKey = model.getDestinationInfo().getModel().getDestination().getAccessKey();
					if (StringUtils.isBlank(accessKey)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的AccessKey" + accessKey + "不能为空");
					}
					properties.put(PropertyKeyConst.AccessKey, accessKey);
					String secretKey = model.getDestinationInfo().getModel().getDestination().getSecretKey();
					if (StringUtils.isBlank(secretKey)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的SecretKey" + secretKey + "不能为空");
					}
					properties.put(PropertyKeyConst.SecretKey, secretKey);
					properties.put(PropertyKeyConst.ONSAddr,
							model.getBroker().getUrl());

					// createOrderProducer returns a client whose send takes a sharding key, which
					// sendOrderMsg supplies.
					OrderProducer producer = ONSFactory
							.createOrderProducer(properties);
					try {
						producer.start();
					} catch (Exception e) {
						producer.shutdown();
						throw new MsgFrameException("创建producer对象失败"
								+ model, e);
					}
					// Reached only after start succeeds; a failed start shuts the client down and
					// throws, leaving the cache unchanged.
					ORDERPRODUCER_MAP.put(key, producer);
				}
			}
		}
		return ORDERPRODUCER_MAP.get(key);
	}

	/**
	 * 清理分配的资源：停止并移除缓存的普通与顺序生产者。
	 */
	public boolean clearConnResources() throws MsgFrameException {
		// Each shutdown is wrapped so one failure is logged and the remaining producers still
		// stop.
		for (Producer producer : PRODUCER_MAP.values()) {
			try {
				producer.shutdown();
			} catch (Exception e) {
				log.error("生产者" + producer + "停止失败", e);
			}
		}
		// Cleared after the loop, so the next getter call for any key builds and starts a new
		// client.
		PRODUCER_MAP.clear();

		// Transactional producers in TXPRODUCER_MAP are not stopped or removed here.
		for (OrderProducer producer : ORDERPRODUCER_MAP.values()) {
			try {
				producer.shutdown();
			} catch (Exception e) {
				log.error("生产者" + producer + "停止失败", e);
			}
		}
		ORDERPRODUCER_MAP.clear();
		// Returns true even when some shutdowns failed; those failures appear only in the log.
		return true;
	}

	protected TransactionProducer getTxProducerByCache(OnsProducerModel model) throws MsgFrameException {

		// Same key format as the plain cache, for example 'PRODUCER_ORDER_C1_GROUP', but stored in
		// TXPRODUCER_MAP, so a plain and a transaction client can both exist for one subject and
		// cluster.
		String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_"
				+ model.getClusterName().toUpperCase() + "_GROUP";
		if (!TXPRODUCER_MAP.containsKey(key)) {
			synchronized (TXPRODUCER_MAP) {
				if (!TXPRODUCER_MAP.containsKey(key)) {
					Properties properties = new Properties();
					String producerId = model.getDestinationInfo().getModel().getDestination().getProducerId();
					if (StringUtils.isBlank(producerId)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的ProducerId" + producerId + "不能为空");
					}
					properties.put(PropertyKeyConst.ProducerId, producerId);
					String accessKey = model.getDestinationInfo().getModel().getDestination().getAccessKey();
					if (StringUtils.isBlank(accessKey)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的AccessKey" + accessKey + "不能为空");
					}
					properties.put(PropertyKeyConst.AccessKey, accessKey);
					String secretKey = model.getDestinationInfo().getModel().getDestination().getSecretKey();
					if (StringUtils.isBlank(secretKey)) {
						throw new MsgFrameException("主题" + model.getDestinationInfo().getModel().getDestination() + "对应的SecretKey" + secretKey + "不能为空");
					}
					properties.put(PropertyKeyConst.SecretKey, secretKey);
					properties.put(PropertyKeyConst.ONSAddr,
							model.getBroker().getUrl());
					// The check listener is given to the client to answer the broker's status
					// queries for half messages whose local transaction outcome was not reported.
					TransactionProducer producer = ONSFactory.createTransactionProducer(properties, new TransactionCheckListenerImpl());
					 try {
						producer.start();
						 // Put inside the try after start, so only started clients are cached.
						 TXPRODUCER_MAP.put(key, producer);
					} catch (Exception e) {
						 // On a failed start the client is shut down before the exception, so no
						 // half-started client stays around.
						 producer.shutdown();
						 throw new MsgFrameException("Ons事务客户端启动异常");
					}
				}
			}
		}
		return TXPRODUCER_MAP.get(key);

	}
}
