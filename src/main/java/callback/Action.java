/*
 * Wraps one step with no argument and no result, to be run later by whoever holds it.
 */
package callback;

/**
 * 这个接口代表要做的某个动作，这是为了让我们调用某个方法后，在方法完成处理一些逻辑后才执行动作。
 * 感觉这种设计是【命令设计】的一种表现。
 *
 * 将这个Action作为一个参数传递给某个方法，在方法内部决定什么时候去执行Action, 让这个Action的执行能够具备一个特定时机
 * */
public interface Action {
    void perform();
}
